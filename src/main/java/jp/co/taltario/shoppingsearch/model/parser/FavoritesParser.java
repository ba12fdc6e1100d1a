/*
 * Converts a favorites JSON response into a SearchResult whose items are all marked as favorites.
 * Paging counts come from the data block. Each list entry then becomes an Item unless its skuCode
 * is absent or null. A statusCode other than 200, or any missing key or wrong type, returns null
 * instead of a partial result.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.taltario.shoppingsearch.model.entity.Item;
import jp.co.taltario.shoppingsearch.model.entity.SearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesParser {

    /**
     * Parse favorites json string to SearchResult POJO.
     *
     * @param data Json string data
     * @return SearchResult POJO.
     */
    public static SearchResult parse(String data) {
        SearchResult result = new SearchResult();
        ArrayList<Item> items = new ArrayList<>();
        // The list is attached before it is filled, so items added in the loop appear in the
        // result directly.
        result.setItemList(items);

        try {
            JSONObject rootObj = new JSONObject(data);
            String statusCode = rootObj.getString("statusCode");
            if (!statusCode.equals("200")) {
                return null;
            }
            JSONObject dataObj = rootObj.getJSONObject("data");
            // totalHit, startNo and endNo reflect the response's own counts, not how many entries
            // survive the skuCode filter.
            result.setTotalHit(dataObj.getInt("allNum"));
            result.setStartNo(dataObj.getInt("start"));
            result.setEndNo(dataObj.getInt("end"));

            JSONArray listObj = dataObj.getJSONArray("list");
            int cnt = listObj.length();
            for (int i = 0; i < cnt; i++) {
                JSONObject itemObj = listObj.getJSONObject(i);
                Item item = new Item();
                item.setItemName(itemObj.getString("itemName"));
                item.setItemImagePath(itemObj.getString("imgUrl"));
                item.setItemUrl(itemObj.getString("detailUrl"));
                item.setFavoriteStatus(true);

                // Items without skuCode are skipped
                String skuCode = itemObj.optString("skuCode");
                // isNull is true both for a missing key and for JSON null. Fields already set on
                // this Item are discarded along with it.
                if (!itemObj.isNull("skuCode")) {
                    // Every NNN in the code is removed, so 12345NNN becomes 12345.
                    item.setItemCode(skuCode.replace("NNN", ""));
                } else {
                    continue;
                }

                String upperPrice = itemObj.getString("maxSalesPriceWithoutTax");
                String lowerPrice = itemObj.getString("minSalesPriceWithoutTax");

                int upperPriceNum = -1;
                int lowerPriceNum = -1;

                // Both prices stay -1 unless both read as real values. Commas are stripped, so
                // 2,480 becomes 2480.
                if (upperPrice != null && lowerPrice != null && !upperPrice.equals("null") && !lowerPrice.equals("null")) {
                    upperPriceNum = Integer.parseInt(upperPrice.replace(",", ""));
                    lowerPriceNum = Integer.parseInt(lowerPrice.replace(",", ""));
                }

                item.setSellingPriceHigh(upperPriceNum);
                item.setSellingPriceLow(lowerPriceNum);
                item.setSoldOut(itemObj.getBoolean("soldOut"));

                // dispItemTagList
                JSONArray dispItemTagList = itemObj.getJSONArray("displayItemTagList");

                // dispTag
                HashMap<String, String> dispTagMap = new HashMap<>();
                int dispItemTagListLength = dispItemTagList.length();
                for (int dispItemTagIndex = 0; dispItemTagIndex < dispItemTagListLength; dispItemTagIndex++) {
                    JSONObject dispItemTagObj = dispItemTagList.getJSONObject(dispItemTagIndex);
                    JSONObject dispTagObj = dispItemTagObj.getJSONObject("dispTag");

                    String tagId = dispTagObj.getString("id");
                    String tagTitle = dispTagObj.getString("nm");

                    // A repeated tag id overwrites the earlier title, so the map holds one title
                    // per id.
                    dispTagMap.put(tagId, tagTitle);

                }
                item.setDispTagMap(dispTagMap);

                items.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than the items parsed so far.
            return null;
        }
        return result;
    }
}
