package jp.co.taltario.shoppingsearch.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリ／サイズカテゴリ
 *
 */
public abstract class AbstractCategory {

	/**
	 * 対象カテゴリ配下の全てを表す場合に名前に付加する接頭辞
	 */
	public static final String PREFIX_ALL = "すべての";

	/**
	 * カテゴリ ID
	 */
	protected String id;

	/**
	 * カテゴリ名
	 */
	protected String name;

	/**
	 * 子カテゴリ List
	 */
	protected List<Category> childList;

	/**
	 * SALE 対象フラグ
	 */
	protected boolean sale;

	/**
	 * 「すべて」フラグ
	 */
	protected boolean all;

	/**
	 * このインスタンスがカテゴリかどうかを返却する{@link Category}
	 * ないしは、サイズカテゴリかどうかを返却する {@link SizeCategory} のインスタンスで実装する。
	 * @return このインスタンスがカテゴリの場合は <code>true</code>、
	 * サイズカテゴリの場合は <code>false</code>。
	 */
	public abstract boolean isCategory();

	/**
	 * カテゴリ ID を返す。
	 * @return カテゴリ ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * カテゴリ ID を設定する。
	 * @param id カテゴリ ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * カテゴリ名を返す。
	 * @return カテゴリ名
	 */
	public String getName() {
		return name;
	}

	/**
	 * カテゴリ名を設定する。
	 * @param name カテゴリ名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 子カテゴリ List を返す。
	 * @return 子カテゴリ List
	 */
	public List<Category> getChildList() {
		return childList;
	}

	/**
	 * 子カテゴリ List を設定する。
	 * @param childList 子カテゴリ List
	 */
	public void setChildList(List<Category> childList) {
		this.childList = childList;
	}

	public boolean isSale() {
		return sale;
	}

	public void setSale(boolean sale) {
		this.sale = sale;
	}

	/**
	 * 「すべて」フラグを返す。
	 * @return 「すべて」フラグ
	 */
	public boolean isAll() {
		return all;
	}

	/**
	 * 「すべて」フラグを設定する。
	 * @param all 「すべて」フラグ
	 */
	public void setAll(boolean all) {
		this.all = all;
	}

	/**
	 * 指定されたカテゴリと同一IDのカテゴリをカテゴリリストから探し、その子カテゴリリストを返す。
	 * <p>
	 * 見つからない場合には、空のArrayListを作成して返却する。
	 * </p>
	 * @param childList カテゴリリスト
	 * @param category カテゴリ
	 * @return 子カテゴリリスト
	 */
	public static List<Category> filterChildList(List<Category> childList,
			Category category) {

		// A null childList, or a child with a null id, throws NullPointerException; the first
		// match wins, so duplicate ids after it are never reached.
		for (Category child : childList) {
			if (child.getId().equals(category.getId())) {
				return child.getChildList();
			}
		}

		// The empty list is new on each miss, so callers may add to it without touching the tree,
		// unlike the list returned on a hit, which is the child's own.
		return new ArrayList<Category>();
	}

	/**
	 * 指定された名前を（必要に応じて SALE を付加したうえで）返す。
	 * <p>
	 * 指定されたカテゴリ／サイズカテゴリを表示用の名前を返す。<br>
	 * ID が "SHRoot" の場合は、「すべての商品」が返される。<br>
	 * それ以外の場合は、SALE の場合は「SALE」を名前に付け加えて返す。
	 * </p>
	 */
	public String getDisplayName() {
		String displayName = name;

		// The root id takes priority over the sale flag, so the root is never shown with the "SALE
		// " prefix.
		if ("SHRoot".equals(id)) {
			// すべての商品
			displayName = "すべての商品";
		} else if (isSale()) {
			displayName = "SALE " + displayName;
		}

		return displayName;
	}

	/**
	 * （必要に応じて SALE を付加したうえで）フラグに応じ、<br>
	 * 「すべてのカテゴリ」「すべてのサイズ」「すべての商品」のいずれかの名前を返す。
	 * @return 名前
	 */
	public String getNameAllOf() {
		String nameAllOf = getDisplayName();

		// Because getDisplayName already applied the sale prefix, an all-flagged sale category
		// reads as PREFIX_ALL + "SALE " + name, e.g. "すべてのSALE 靴".
		if ("SHRoot".equals(id)) {
			// すべての商品
			nameAllOf = "すべての商品";
		} else if (isAll()) {
			nameAllOf = PREFIX_ALL + nameAllOf;
		}

		return nameAllOf;
	}
}
