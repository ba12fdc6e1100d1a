/*
 * Turns item-search JSON responses into search results, category trees, facet lists, review info
 * and item-code lists. Each public method parses the body again from scratch and walks down to
 * itemSearchInfoXML.itemSearchInfo, then reads either the item array itL or the facet object. Most
 * public methods return null when any required key is missing or the JSON is malformed. parse also
 * sends missing-wrapper errors to Crashlytics and Analytics. Everything is static and shares no
 * state, except the exclusion resource and the application's global shop map read by the facet
 * helpers.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltario.R;
import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.error.ItemSearchApiNoItemSearchInfoException;
import jp.co.taltario.shoppingsearch.error.ItemSearchApiNoItemSearchInfoXmlException;
import jp.co.taltario.shoppingsearch.model.entity.BrandFacet;
import jp.co.taltario.shoppingsearch.model.entity.Category;
import jp.co.taltario.shoppingsearch.model.entity.ColorFacet;
import jp.co.taltario.shoppingsearch.model.entity.Facet;
import jp.co.taltario.shoppingsearch.model.entity.FacetMap;
import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.ReviewInfo;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;
import jp.co.taltario.shoppingsearch.model.entity.ShopInfoWeb;
import jp.co.taltario.shoppingsearch.model.entity.SizeFacet;
import jp.co.taltario.shoppingsearch.model.entity.TagFacet;
import jp.co.taltario.shoppingsearch.model.entity.WatchHistoryItem;
import jp.co.taltario.shoppingsearch.util.GoogleAnalyticsUtil;
import jp.co.taltario.shoppingsearch.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsParser {
	/**
	 * Despite the XML_ prefix these are JSON keys; every item is reached as itemSearchInfoXML →
	 * itemSearchInfo → itL[i] → it.
	 */
	private static final String XML_BASE = "itemSearchInfoXML";
	private static final String XML_ITEM_SEARCH_INFO = "itemSearchInfo";
	private static final String XML_IT_LS = "itL";
	private static final String XML_IT = "it";

	/**
	 * Keys inside itemSearchInfo.facet; each names an array whose entries wrap their data in an
	 * "f" object, and category and tag entries nest children under childL.
	 */
	private static final String XML_FACET = "facet";
	private static final String XML_CHILD_LIST = "childL";
	private static final String XML_FACET_CO_LS = "coFcList";
	private static final String XML_FACET_SIZE_LS = "sizeFcList";
	private static final String XML_FACET_SIZEGROUP_LS = "sizeGrFcList";
	private static final String XML_FACET_BRAND = "dBrFcList";
	private static final String XML_FACET_CATEGORY = "itcaFcList";
	private static final String XML_FACET_TAG = "itemTagFcList";

	/**
	 * Builds a SearchResult holding the paging counters and one Item per itL entry, all read from
	 * the same itemSearchInfo object; url is used only in the error reports.
	 */
	public static SearchResult parse(String body, String url) {
		JSONArray it;
		SearchResult searchResult = new SearchResult();
		List<Item> items = new ArrayList<Item>();

		try {
			JSONObject document = new JSONObject(body);
			// isNull is true for both a missing key and an explicit JSON null, so either case
			// takes the reported path instead of failing as a plain JSONException.
			if(document.isNull(XML_BASE)) throw new ItemSearchApiNoItemSearchInfoXmlException();

			JSONObject root = document.getJSONObject(XML_BASE);
			if(root.isNull(XML_ITEM_SEARCH_INFO)) throw new ItemSearchApiNoItemSearchInfoException();

			JSONObject itemSearchInfo = root.getJSONObject(XML_ITEM_SEARCH_INFO);
			it = itemSearchInfo.getJSONArray(XML_IT_LS);

			// All five paging fields are required; one missing field sends control to the
			// JSONException catch and the whole call returns null.
			searchResult.setPageNo(itemSearchInfo.getInt("pgNo"));
			searchResult.setMaxPageNo(itemSearchInfo.getInt("maxPgNo"));
			searchResult.setTotalHit(itemSearchInfo.getInt("totalHit"));
			searchResult.setStartNo(itemSearchInfo.getInt("startNo"));
			searchResult.setEndNo(itemSearchInfo.getInt("endNo"));

			int l = it.length();
			for (int i = 0; i < l; i++) {
				Item item = new Item();
				JSONObject eachIt = it.getJSONObject(i);
				JSONObject itChild = eachIt.getJSONObject(XML_IT);
				// Every key read for an item is required except sr2, so one incomplete item makes
				// the whole response return null rather than being skipped.
				item.setItemCode(itChild.getString("itCd"));
				item.setDisplayBrandId(itChild.getString("dBrId"));
				item.setDisplayBrandName(itChild.getString("dBrNm"));
				item.setDisplayBrandKanaName(itChild.getString("dBrKn"));
				item.setDisplayBrandLogoImagePath(itChild.getString("dBrLg"));
				item.setBasePriceLow(itChild.getInt("rpwl"));
				item.setBasePriceHigh(itChild.getInt("rpwh"));
				item.setSellingPriceLow(itChild.getInt("spwl"));
				item.setSellingPriceHigh(itChild.getInt("spwh"));
				item.setBasePriceLowIncludingTax(itChild.getInt("bpl"));
				item.setBasePriceHighIncludingTax(itChild.getInt("bph"));
				item.setSellingPriceLowIncludingTax(itChild.getInt("spl"));
				item.setSellingPriceHighIncludingTax(itChild.getInt("sph"));
				item.setDiscountRateLow(itChild.getInt("dcl"));
				item.setDiscountRateHigh(itChild.getInt("dch"));

				JSONArray salesDivList = itChild.getJSONArray("salesDivList");
				List<String> salesDivListItems = new ArrayList<>();
				// Kept in response order, as plain strings.
				for (int salesDivIndex = 0; salesDivIndex < salesDivList.length(); salesDivIndex++) {
					salesDivListItems.add(salesDivList.getString(salesDivIndex));
				}
				item.setSalesDivList(salesDivListItems);

				item.setItemName(itChild.getString("itNm"));
				item.setItemImagePath(itChild.getString("img"));
				item.setItemUrl(itChild.getString("itUrl"));
				item.setItemCategoryId(itChild.getString("cId"));
				item.setReviewCount(itChild.getString("revc"));
				item.setEvaluation(itChild.getString("revs"));
				item.setNewFlag(itChild.getBoolean("nFlg"));
				item.setReserveFlag(itChild.getBoolean("reFlg"));
				item.setdSiNmMin(itChild.getString("dSiNmMin"));
				item.setdSiNmMax(itChild.getString("dSiNmMax"));
				item.setdCoCnt(itChild.getInt("dCoCnt"));

				// 数値でない場合は0とする
				int sr2 = 0;
				try {
					// The broad catch also covers a missing sr2 key, so "12" gives 12 while "N/A"
					// or no key leaves 0 without aborting the item.
					sr2 = Integer.parseInt(itChild.getString("sr2"));
				} catch (Exception ple) {
				}
				item.setUnitCount(sr2);

				// 追加カラーリスト
				JSONArray exCoList = itChild.getJSONArray("exCoList");
				List<Item.ExColor> exColorList = new ArrayList<>();
				for (int exCoIndex = 0; exCoIndex < exCoList.length(); exCoIndex++) {
					// Each entry wraps its color in an exCo object; the list keeps the array
					// order.
					JSONObject jsonObj = exCoList.getJSONObject(exCoIndex).getJSONObject("exCo");
					Item.ExColor exColor = new Item.ExColor(jsonObj.getString("id"),jsonObj.getString("nm"));
					exColorList.add(exColor);
				}
				item.setExCoList(exColorList);

				// dispTagList
				JSONArray dispTagList = itChild.getJSONArray("dispTagList");
				HashMap<String, String> dispTagMap = new HashMap<>();
				for (int dispTagIndex = 0; dispTagIndex < dispTagList.length(); dispTagIndex++) {
					JSONObject tag = dispTagList.getJSONObject(dispTagIndex).getJSONObject("dispTag");
					// A repeated tag id overwrites the earlier name, and the HashMap does not keep
					// the array order.
					dispTagMap.put(tag.getString("id"), tag.getString("nm"));
				}
				item.setDispTagMap(dispTagMap);

				items.add(item);
			}
		} catch (ItemSearchApiNoItemSearchInfoXmlException | ItemSearchApiNoItemSearchInfoException e) {
			e.printStackTrace();
			// 例外とリクエスト・レスポンス内容を送信
			Log.d("ItemSearchApiException", e.toString());
			Log.d("ItemSearchApiException", " Url: " + url);
			Log.d("ItemSearchApiException", "Body: " + body);
			FirebaseCrashlytics.getInstance().log(url);
			FirebaseCrashlytics.getInstance().log(body);
			FirebaseCrashlytics.getInstance().recordException(e);
			GoogleAnalyticsUtil.sendException(ShoppingSearchApplication.getApp(), e.toString() + ": " + url + ": " + body, false);
			// Only these two missing-wrapper cases are reported remotely with the full URL and
			// body; malformed JSON just prints the stack trace and also returns null.
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// The item list is attached only after every item has parsed, so callers never receive a
		// partial list.
		searchResult.setItemList(items);

		return searchResult;
	}


	public static SearchResult parse(String body) {
		// The empty URL only affects what the error reports in parse contain.
		return ItemsParser.parse(body, "");
	}

	/**
	 * Builds a two-level category tree from the itcaFcList facet, stamping isSale on both levels;
	 * returns null on any JSON error or a non-success rcd.
	 */
	public static List<Category> parseCategoryFacets(String body, boolean isSale) {
		List<Category> categories = new ArrayList<Category>();

		try {
			JSONObject root = new JSONObject(body);
			JSONObject itemSearchInfoXML = root.getJSONObject(XML_BASE);

			// Any rcd other than the string "200" returns null before any facet is read.
			if(!"200".equals(itemSearchInfoXML.getString("rcd"))) {
				return null;
			}

			JSONObject itemSearchInfo = itemSearchInfoXML.getJSONObject(XML_ITEM_SEARCH_INFO);
			JSONObject facet = itemSearchInfo.getJSONObject(XML_FACET);
			JSONArray fa_row = facet.getJSONArray(XML_FACET_CATEGORY);
			int lenRow = fa_row.length();

			for (int i = 0; i < lenRow; i++) {
				JSONObject eachF = fa_row.getJSONObject(i);
				JSONObject f = eachF.getJSONObject("f");

				Category parent = createCategory(f);
				parent.setSale(isSale);

				List<Category> childList = new ArrayList<Category>();
				JSONArray childArray = f.getJSONArray(XML_CHILD_LIST);
				int lenChild = childArray.length();

				for (int j = 0; j < lenChild; j++) {
					JSONObject child = childArray.getJSONObject(j).getJSONObject("f");
					Category tempChild = createCategory(child);

					// Children are leaves: each gets an empty child list so callers can treat both
					// levels alike.
					tempChild.setChildList(new ArrayList<>());
					tempChild.setSale(isSale);
					childList.add(tempChild);
				}

				parent.setChildList(childList);

				categories.add(parent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return categories;
	}

	/**
	 * Returns five facet lists keyed "color", "size", "sizeGroup", "brand" and "tag"; all five
	 * arrays must exist, or the whole result is null.
	 */
	public static FacetMap parseFacets(String body) {
		FacetMap result = new FacetMap();

		JSONObject root;
		try {
			root = new JSONObject(body);
			JSONObject itemSearchInfo = root.getJSONObject(XML_BASE).getJSONObject(XML_ITEM_SEARCH_INFO);
			JSONObject facet = itemSearchInfo.getJSONObject(XML_FACET);
			JSONArray color = facet.getJSONArray(XML_FACET_CO_LS);
			JSONArray size = facet.getJSONArray(XML_FACET_SIZE_LS);
			JSONArray sizeGroup = facet.getJSONArray(XML_FACET_SIZEGROUP_LS);
			JSONArray brand = facet.getJSONArray(XML_FACET_BRAND);
			JSONArray tag = facet.getJSONArray(XML_FACET_TAG);

			result.put("color", parseSizeColorFacet(color, ColorFacet.class.getSimpleName()));
			result.put("size", parseSizeColorFacet(size, SizeFacet.class.getSimpleName()));
			// Size groups are built as SizeFacet objects, the same type as sizes.
			result.put("sizeGroup", parseSizeColorFacet(sizeGroup, SizeFacet.class.getSimpleName()));
			List<Facet> brandFacets = parseBrandFacet(brand, BrandFacet.class.getSimpleName());
			// Brands are ordered by lowercased name, so "alpha" sorts before "Beta"; the ord value
			// is still stored on each facet but does not affect this order.
			Collections.sort(brandFacets, new Comparator<Facet>() {
				@Override
				public int compare(Facet lhs, Facet rhs) {
					return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}
			});
			result.put("brand", brandFacets);
			// Only tags whose id starts with "W" reach this list.
			result.put("tag", parseWTagFacet(tag));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

	/**
	 * Returns the single tag facet whose id equals id, with children named from the shop map, or
	 * null if none matches or the JSON is broken.
	 */
	public static Facet parseTagFacetWithId(String body, String id) {
		Facet result = null;

		JSONObject root;
		try {
			root = new JSONObject(body);
			JSONObject itemSearchInfo = root.getJSONObject(XML_BASE).getJSONObject(XML_ITEM_SEARCH_INFO);
			JSONObject facet = itemSearchInfo.getJSONObject(XML_FACET);
			JSONArray tag = facet.getJSONArray(XML_FACET_TAG);

			result = parseTagFacet(tag, id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads review count, score and URL from the first item only; an empty item list or a JSON
	 * error gives null.
	 */
	public static ReviewInfo parseReviewInfo(String body) {
		ReviewInfo reviewInfo = null;

		try {
			JSONObject root = new JSONObject(body);
			JSONObject itemSearchInfo = root.getJSONObject(XML_BASE).getJSONObject(XML_ITEM_SEARCH_INFO);
			JSONArray itL = itemSearchInfo.getJSONArray(XML_IT_LS);

			if (itL.length() > 0) {
				JSONObject it = itL.getJSONObject(0).getJSONObject(XML_IT);

				reviewInfo = new ReviewInfo();
				reviewInfo.setCount(it.getString("revc"));
				reviewInfo.setEvaluation(it.getString("revs"));
				reviewInfo.setItemUrl(it.getString("itUrl"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return reviewInfo;
	}

	/**
	 * facetType selects the concrete class by its simple name.
	 */
	private static List<Facet> parseSizeColorFacet(JSONArray array, String facetType) throws JSONException {
		List<Facet> list = new ArrayList<Facet>();

		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject object;
			try {
				object = array.getJSONObject(i);
				JSONObject f = object.getJSONObject("f");
				Facet facet;

				// Any facetType other than the two simple names returns on the first entry, so the
				// caller gets an empty list.
				if (SizeFacet.class.getSimpleName().equals(facetType)) {
					facet = new SizeFacet();
				} else if (ColorFacet.class.getSimpleName().equals(facetType)) {
					facet = new ColorFacet();
				} else {
					return list;
				}

				facet.setId(f.getString("id"));
				facet.setName(f.getString("nm"));
				facet.setOrder(Util.toIntSafely(f.getString("ord")));

				list.add(facet);
			} catch (JSONException e) {
				throw e;
			}
		}

		return list;
	}

	/**
	 * Builds BrandFacet objects, leaving out any brand whose id appears in the exclusion resource.
	 */
	private static List<Facet> parseBrandFacet(JSONArray array, String facetType) throws JSONException {
		List<Facet> list = new ArrayList<Facet>();
		// Loaded from app resources on each call, so the application context must be available.
		List<String> exclusionList = Arrays.asList(ShoppingSearchApplication.getContext().getResources().getStringArray(R.array.exclusion_brand_list));

		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject object;
			try {
				object = array.getJSONObject(i);
				JSONObject f = object.getJSONObject("f");
				String brandId = f.getString("id");

				if(exclusionList.contains(brandId)) {
					continue;
				}

				Facet facet = new BrandFacet();
				facet.setId(brandId);
				facet.setName(f.getString("nm"));
				facet.setOrder(Util.toIntSafely(f.getString("ord")));

				list.add(facet);
			} catch (JSONException e) {
				throw e;
			}
		}

		return list;
	}

	/**
	 * Builds the tag facet tree, keeping only top-level tags whose id starts with "W".
	 */
	private static List<Facet> parseWTagFacet(JSONArray array) throws JSONException {
		List<Facet> list = new ArrayList<Facet>();

		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject object;
			try {
				object = array.getJSONObject(i);
				JSONObject f = object.getJSONObject("f");
				TagFacet facet;

				facet = new TagFacet();

				String id = f.getString("id");

				// IDが「W」で始まるタグのみ対象
				if(id == null || !id.startsWith("W")) {
					continue;
				}
				facet.setId(id);
				facet.setName(f.getString("nm"));

				// The "W" filter applies to top-level tags only; every child is kept, with its
				// JSON name and an empty child list.
				List<TagFacet> childList = new ArrayList<>();
				JSONArray childlistArray = f.getJSONArray(XML_CHILD_LIST);
				int lenChild = childlistArray.length();

				for (int j = 0; j < lenChild; j++) {
					JSONObject obj = childlistArray.getJSONObject(j);
					JSONObject child = obj.getJSONObject("f");
					TagFacet tempChild = new TagFacet();
					tempChild.setId(child.getString("id"));
					tempChild.setName(child.getString("nm"));
					tempChild.setChildList(new ArrayList<>());
					childList.add(tempChild);
				}

				facet.setChildList(childList);
				list.add(facet);
			} catch (JSONException e) {
				throw e;
			}
		}

		return list;
	}

	/**
	 * Scans every tag for one whose id equals id; children of the match take their names from the
	 * application's shop map.
	 */
	private static Facet parseTagFacet(JSONArray array, String id) throws JSONException {
		TagFacet facet = null;
		// Each child id of the matching tag is used as a key into this map, and that entry's name
		// becomes the child's name.
		Map<String, ShopInfoWeb> shopInfoWebMap = ShoppingSearchApplication.getApp().getGlobalData().getShopInfoWebMap();

		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject object;
			try {
				object = array.getJSONObject(i);
				JSONObject f = object.getJSONObject("f");
				String tempId = f.getString("id");

				// Non-matching tags are skipped before their children are read; if several tags
				// share the id, the last one wins because the loop keeps going.
				if (!tempId.equals(id)) {
					continue;
				}

				facet = new TagFacet();
				facet.setId(tempId);
				facet.setName(f.getString("nm"));

				List<TagFacet> childList = new ArrayList<>();
				JSONArray childlistArray = f.getJSONArray(XML_CHILD_LIST);
				int lenChild = childlistArray.length();

				for (int j = 0; j < lenChild; j++) {
					JSONObject obj = childlistArray.getJSONObject(j);
					JSONObject child = obj.getJSONObject("f");
					TagFacet tempChild = new TagFacet();
					tempChild.setId(child.getString("id"));
					// 子タグの名称はショップ情報から取得
					tempChild.setName(shopInfoWebMap.get(tempChild.getId()).getName());
					tempChild.setChildList(new ArrayList<>());
					childList.add(tempChild);
				}

				facet.setChildList(childList);
			} catch (JSONException e) {
				throw e;
			}
		}

		return facet;
	}

	/**
	 * Reads only id, nm and hit; callers set the child list and sale flag.
	 */
	private static Category createCategory(JSONObject object) throws JSONException {
		Category category = new Category();
		category.setId(object.getString("id"));
		category.setName(object.getString("nm"));
		category.setHitCount(object.getInt("hit"));

		return category;
	}

	/**
	 * Returns the itCd of every item in response order, or null on any JSON error.
	 */
	public static List<String> parseItemCode(String body) {
		List<String> itemCodeList = new ArrayList<>();
		JSONObject root;
		try {
			root = new JSONObject(body);
			JSONObject itemSearchInfo = root.getJSONObject(XML_BASE).getJSONObject(XML_ITEM_SEARCH_INFO);
			JSONArray it = itemSearchInfo.getJSONArray(XML_IT_LS);

			int l = it.length();
			for (int i = 0; i < l; i++) {
				JSONObject eachIt = it.getJSONObject(i);
				JSONObject itChild = eachIt.getJSONObject(XML_IT);
				itemCodeList.add(itChild.getString("itCd"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return itemCodeList;
	}

	/**
	 * Reads only code, image and URL for each item, or returns null on any JSON error.
	 */
	public static List<WatchHistoryItem> parseForWatchHistory(String body) {
		List<WatchHistoryItem> itemList = new ArrayList<WatchHistoryItem>();
		JSONObject root;
		try {
			root = new JSONObject(body);
			JSONObject itemSearchInfo = root.getJSONObject(XML_BASE).getJSONObject(XML_ITEM_SEARCH_INFO);
			JSONArray it = itemSearchInfo.getJSONArray(XML_IT_LS);

			int l = it.length();
			for (int i = 0; i < l; i++) {
				JSONObject eachIt = it.getJSONObject(i);
				JSONObject itChild = eachIt.getJSONObject(XML_IT);

				WatchHistoryItem item = new WatchHistoryItem();
				item.setItemCode(itChild.getString("itCd"));
				item.setItemImagePath(itChild.getString("img"));
				item.setItemUrl(itChild.getString("itUrl"));

				itemList.add(item);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return itemList;
	}

}
