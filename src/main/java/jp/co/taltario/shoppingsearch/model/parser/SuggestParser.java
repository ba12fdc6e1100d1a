/*
 * Parses search-suggestion JSON into Suggest entries and reads the save-log result; both methods
 * swallow errors and return a fallback instead of null.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import java.util.ArrayList;

import jp.co.taltario.shoppingsearch.model.entity.Suggest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestParser {

	/**
	 * Failures keep whatever entries were added before the error, so the list may be partial but
	 * is never null.
	 */
	public static ArrayList<Suggest> parse(String body) {
		ArrayList<Suggest> suggestList = new ArrayList<>();

		try {
			JSONObject root = new JSONObject(body);
			JSONArray itemsArray = root.getJSONArray("items");

			int l = itemsArray.length();
			for(int i = 0; i < l; i++) {
				Suggest suggest = new Suggest();
				JSONObject item = itemsArray.getJSONObject(i);

				suggest.setDipsKeyword(item.getString("dispKeyWord"));
				suggest.setDispCategoryName(item.getString("dispCategoryName"));
				suggest.setSelectCategoryCD(item.getString("selectCategoryCD"));
				suggest.setUrl(item.getString("url"));
				suggest.setCount(item.getInt("count"));

				// deleteKeyValue is optional, while every other key is required; one missing key
				// stops the loop at that item.
				if (item.has("deleteKeyValue")) {
					suggest.setDelKey(item.getString("deleteKeyValue"));
				}

				// do not add suggest items that have neither keyword nor category
				if((suggest.getDipsKeyword() != null && !suggest.getDipsKeyword().isEmpty()) || (suggest.getSelectCategoryCD() != null && !suggest.getSelectCategoryCD().isEmpty())) {
					suggestList.add(suggest);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return suggestList;
	}

	/**
	 * Returns registration_result from the first overview entry, or "0" when the array is empty or
	 * anything fails.
	 */
	public static String parseSaveLogResult(String body) {
		String result = "0";
		try {
			JSONObject root = new JSONObject(body);
			JSONArray overview = root.getJSONArray("overview");
			if (overview.length() > 0) {
				JSONObject contents = overview.getJSONObject(0);
				result = contents.getString("registration_result");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
