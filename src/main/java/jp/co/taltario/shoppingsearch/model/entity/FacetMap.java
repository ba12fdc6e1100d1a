/*
 * Groups search facet lists under string keys (tag, size, brand, color, size group) and pulls the
 * chosen facets out of them. selectOptionFacet marks the facets in a response list that match the
 * option list by id. The two create methods then read the list stored under a key and return
 * clones of the facets flagged as selected. Those clones become search conditions, so later
 * changes to them leave the stored facets untouched. The map is replaced wholesale by the map
 * constructor, and put overwrites any existing list for a key.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ファセットマップ
 *
 */
public class FacetMap {

	/**
	 * タグのキー
	 */
	public static final String KEY_TAG = "tag";

	/**
	 * サイズのキー
	 */
	public static final String KEY_SIZE = "size";

	/**
	 * ブランドのキー
	 */
	public static final String KEY_BRAND = "brand";

	/**
	 * カラーのキー
	 */
	public static final String KEY_COLOR = "color";

	/**
	 * サイズグループのキー
	 */
	public static final String KEY_SIZE_GROUP = "sizeGroup";

	/**
	 * Keys are normally the KEY_ constants; get returns null for a key that was never put.
	 */
	private Map<String, List<Facet>> map = new HashMap<String, List<Facet>>();

	/**
	 * ファセットマップ
	 */
	public FacetMap() {

	}
	
	/**
	 * ファセットマップ
	 * @param map マップ
	 */
	public FacetMap(Map<String, List<Facet>> map) {
		// Rejecting null here keeps get and put from hitting a null map later.
		if (map == null) {
			throw new IllegalArgumentException("パラメータがnull");
		}
		this.map = map;
	}

	/**
	 * キーに対応するファセット List を返す。
	 * @param key キー
	 * @return ファセット List
	 */
	public List<Facet> get(String key) {
		return map.get(key);
	}

	/**
	 * キーに対応するファセット List を設定する。
	 * <p>
	 * すでにキーに対応するファセット List が存在する場合には上書きする。
	 * </p>
	 * @param key キー
	 * @param facetList ファセット List
	 */
	public void put(String key, List<Facet> facetList) {
		map.put(key, facetList);
	}

	/**
	 * ラジオオプション選択されたFacetList抽出する。<br>
	 *
	 * @param validResultFacetList レス結果から取得したファセットリスト
	 * @param optionFacetList オプションから抽出されたファセットリスト
	 * @return ファセットリスト
	 */
	public List<Facet> selectOptionFacet(
			List<Facet> validResultFacetList,
			List<Facet> optionFacetList) {

		// A response list that is missing or shorter than the option list is returned as is, with
		// no facets marked.
		if (validResultFacetList == null
				|| validResultFacetList.size() < optionFacetList.size()) {
			Log.w("NSSApp", "FacetMap - selectOptionFacet: optionFacetList invalid. key=16843240");
			return validResultFacetList;
		}

		// 有効Listidとオプションから選択したFacetのid比較して、一致があれば有効なFacetに選択済みフラグtrueにする
		for (Facet validResultFacet : validResultFacetList) {
			for (Facet optionFacet : optionFacetList) {
				if (validResultFacet.getId().equals(optionFacet.getId())) {
					validResultFacet.setSelected(true);
				}
			}
		}

		return validResultFacetList;
	}


	/**
	 * キーに対応するファセットリストから選択済みのファセットを複製して返す。
	 * @param pageOptionName キー
	 * @return セレクト条件用ファセットリスト
	 */
	public List<Facet> createFacetConditionFromOptionList(
			String pageOptionName) {

		List<Facet> selectedOptionList = new ArrayList<Facet>();

		List<Facet> facetList = this.get(pageOptionName);
		if (facetList != null && facetList.size() >= selectedOptionList.size()) {

			for (Facet option : facetList) {
				if (option.isSelected()) {
					// Cloning lets the caller change the condition list without altering the flags
					// stored in the map.
					selectedOptionList.add(option.clone());
				}
			}
		} else {
			Log.w("NSSApp", "FacetMap - selectOptionFacet: optionFacetList invalid. key=" +
			pageOptionName);
		}

		return selectedOptionList;
	}


	/**
	 * キーに対応するタグファセットの子ファセットから選択済みのファセットを複製して返す。
	 * @param pageOptionName キー
	 * @return セレクト条件用ファセットリスト
	 */
	public List<Facet> createChildFacetConditionFromOptionList(
			String pageOptionName) {

		List<Facet> selectedOptionList = new ArrayList<Facet>();

		List<Facet> facetList = this.get(pageOptionName);
		if (facetList != null && facetList.size() >= selectedOptionList.size()) {

			for (Facet option : facetList) {

				// Every facet under this key must be a TagFacet, or the cast throws
				// ClassCastException; only the children's flags are read, never the parent's.
				TagFacet tagFacet = (TagFacet) option;

				for (TagFacet pattern : tagFacet.getChildList()) {
					if (pattern.isSelected()) {
						selectedOptionList.add(pattern.clone());
					}
				}
			}
		} else {
			Log.w("NSSApp", "FacetMap - selectOptionFacet: optionFacetList invalid. key=" +
			pageOptionName);
		}

		return selectedOptionList;
	}

}
