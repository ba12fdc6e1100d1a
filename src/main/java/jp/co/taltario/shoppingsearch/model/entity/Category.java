package jp.co.taltario.shoppingsearch.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * カテゴリ
 *
 */
public class Category
		extends AbstractCategory
		implements Serializable {

	private static final long serialVersionUID = 1754229617348572308L;

	/**
	 * ヒット件数
	 */
	private int hitCount;

	/**
	 * このインスタンスがカテゴリかどうかを返却する。<br>
	 *
	 * @return このインスタンスがカテゴリの場合は <code>true</code>、
	 * サイズカテゴリの場合は <code>false</code>。
	 */
	@Override
	public boolean isCategory() {
		return true;
	}

	/**
	 * 引数のカテゴリと IDと SALE フラグをおなじくする
	 * 名前が '対象カテゴリ＋'すべて'のカテゴリ'の「すべて」フラグを立てたカテゴリを作成して返す。
	 * @param category カテゴリ
	 * @return 名前が「対象カテゴリ＋'すべて'のカテゴリ」
	 */
	public static Category createCategoryNamedAll(Category category) {
		// Only id, name and sale are carried over; hitCount stays 0 and the child list starts
		// empty, so the result is a leaf.
		Category categoryAll = new Category();
		categoryAll.setId(category.getId());
		categoryAll.setName(category.getName());
		categoryAll.setSale(category.isSale());
		categoryAll.setAll(true);
		return categoryAll;
	}

	/**
	 * カテゴリ
	 */
	public Category() {
		this.childList = new ArrayList<Category>();
	}

	/**
	 * カテゴリ
	 * @param id カテゴリID
	 * @param name カテゴリ名
	 * @param hitCount ヒット件数
	 */
	public Category(String id, String name, int hitCount) {
		this.id = id;
		this.name = name;
		this.hitCount = hitCount;
		this.childList = new ArrayList<Category>();
	}

	/**
	 * コピーコンストラクタ
	 * @param category カテゴリ
	 */
	public Category(Category category) {
		// Deep copy: each child is copied recursively, so changing the copy's tree never alters
		// the source tree.
		this.id = category.getId();
		this.name = category.getName();
		this.sale = category.isSale();
		this.all = category.isAll();
		this.hitCount = category.getHitCount();
		this.childList = new ArrayList<Category>();
		// A source with a null child list throws NullPointerException here; both constructors
		// shown always create a non-null list.
		List<Category> childList = category.getChildList();
		for (Category child : childList) {
			this.childList.add(new Category(child));
		}
	}

	/**
	 * ヒット件数を返す。
	 * @return ヒット件数
	 */
	public int getHitCount() {
		return hitCount;
	}

	/**
	 * ヒット件数を設定する。
	 * @param hitCount ヒット件数
	 */
	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}
}
