/*
 * Turns a recommendation JSON body into Item objects that carry only an item code, one per array
 * entry and in array order.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import java.util.ArrayList;
import java.util.List;

import jp.co.taltario.shoppingsearch.model.entity.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * レコメンドAPIのレスポンスを解析する
 * Only the item codes are read: {"items":[{"item_cd":"ABC123456789"}, ...]}, in recommendation
 * order. The callers then search the items by these codes.
 */
public class RecommendParser {

	/**
	 * レコメンド(efs_mreco)の商品一覧
	 * Never returns null: on any error the items parsed so far are returned.
	 */
	public static List<Item> parse(String json) {
		List<Item> itemList = new ArrayList<>();

		try {
			// A body that is not a JSON object, or one without an "items" array, throws
			// JSONException here and leaves the list empty.
			JSONArray items = new JSONObject(json).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				Item item = new Item();
				// An entry without item_cd throws and ends the loop, so the entries before it are
				// kept and those after it are dropped.
				item.setItemCode(items.getJSONObject(i).getString("item_cd"));
				itemList.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return itemList;
	}

	/**
	 * 画像レコメンド(d3)の商品一覧
	 * The image recommendation answers in the same shape.
	 */
	public static List<Item> parseRecommendWithImage(String json) {
		return parse(json);
	}
}
