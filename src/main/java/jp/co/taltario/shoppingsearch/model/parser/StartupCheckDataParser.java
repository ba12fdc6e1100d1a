/*
 * Parses the startup-check JSON into the minimum app version, optional maintenance text, a map of
 * shops keyed by shop code, and two ordered code lists for shops and rankings. Any missing
 * required key makes the whole call return null.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.taltario.shoppingsearch.model.entity.StartupCheckData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupCheckDataParser {

	public static StartupCheckData parse(String body) {
		StartupCheckData startupCheckData = new StartupCheckData();

		try {
			JSONObject root = new JSONObject(body);

			JSONObject version = root.getJSONObject("version");
			startupCheckData.setMinimumVersion(version.getString("minimumVersion"));

			// titleがある場合のみメンテナンス情報を設定する
			JSONObject maintenance = root.getJSONObject("maintenance");
			// If title is present, detail is then required, and a missing detail makes the whole
			// parse fail.
			if(maintenance.has("title") && !maintenance.isNull("title")) {
				startupCheckData.setMaintenanceTitle(maintenance.getString("title"));
				startupCheckData.setMaintenanceDetail(maintenance.getString("detail"));
			}

			JSONObject shops = root.getJSONObject("shops");
			Iterator<String> iterAll = shops.keys();
			HashMap<String, StartupCheckData.Shop> shopsMap = new HashMap<>();
			while(iterAll.hasNext()) {
				String shopCode = iterAll.next();

				JSONObject eachShop = shops.getJSONObject(shopCode);
				// Each shop object is handed whole to the Shop constructor; key order in the map
				// does not matter because display order comes from shop_indices.
				shopsMap.put(shopCode, new StartupCheckData.Shop(eachShop));
			}

			startupCheckData.setShopMap(shopsMap);

			JSONArray shopIndices = root.getJSONArray("shop_indices");
			ArrayList<String> shopCodes = new ArrayList<>();
			for(int i = 0; i < shopIndices.length(); i++) {
				shopCodes.add(shopIndices.getString(i));
			}
			startupCheckData.setShopCodes(shopCodes);

			// Codes keep the array order, the same way as shop_indices.
			JSONArray rankingIndices = root.getJSONArray("ranking_indices");
			ArrayList<String> rankingShopCodes = new ArrayList<>();
			for(int i = 0; i < rankingIndices.length(); i++) {
				rankingShopCodes.add(rankingIndices.getString(i));
			}
			startupCheckData.setRankingShopCodes(rankingShopCodes);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return startupCheckData;
	}

}
