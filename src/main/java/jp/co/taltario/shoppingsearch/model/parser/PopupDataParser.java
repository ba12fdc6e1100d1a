/*
 * Parses a popup config holding "review" and "campaign" objects into two PopupData values kept on
 * the instance; call parse before the getters, which return null until a parse succeeds.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import jp.co.taltario.shoppingsearch.model.entity.PopupData;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupDataParser {
	private PopupData reviewData;
	private PopupData campaignData;

	public PopupData getReview() {
		return reviewData;
	}

	public PopupData getCampaign() {
		return campaignData;
	}

	/**
	 * Errors are only printed; if "review" parses but "campaign" fails, reviewData is updated
	 * while campaignData keeps its previous value.
	 */
	public void parse(String body) {
		try {
			JSONObject root = new JSONObject(body);

			reviewData = parsePopupDataJSONObject(root.getJSONObject("review"));
			campaignData = parsePopupDataJSONObject(root.getJSONObject("campaign"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private PopupData parsePopupDataJSONObject(JSONObject object) throws JSONException {
		PopupData data = new PopupData();

		data.setProbability(object.getInt("probability"));
		data.setImageUrl(object.getString("img_file_path"));
		data.setUrl(object.getString("link_url"));

		return data;
	}
}
