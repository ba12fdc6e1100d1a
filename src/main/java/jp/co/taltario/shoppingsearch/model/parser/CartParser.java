/*
 * Turns a cart JSON response into a Cart holding the item count, total price and SKU codes. A
 * statusCode other than 200, or any missing key, gives null instead of a partial Cart.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import java.util.ArrayList;

import jp.co.taltario.shoppingsearch.model.entity.Cart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartParser {

    public static Cart parseTotalAmount(String data) {

        Cart cart = new Cart();

        try {
            JSONObject rootObj = new JSONObject(data);
            String statusCode = rootObj.getString("statusCode");
            if (!statusCode.equals("200")) {
                return null;
            }
            JSONObject dataObj = rootObj.getJSONObject("data");
            int totalAmount = Integer.parseInt(dataObj.getString("totalAmount"));
            // Thousands separators are stripped before parsing, so "1,980" becomes 1980.
            int totalPrice = Integer.parseInt(dataObj.getString("totalPrice").replace(",", ""));

            cart.setTotalAmount(totalAmount);
            cart.setTotalPrice(totalPrice);

            JSONArray listObj = dataObj.getJSONArray("salesDetailMinInfoList");
            int length = listObj.length();
            ArrayList<String> itemCodes = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                String itemCode = listObj.getJSONObject(i).getString("salesItemCodeSku");
                // Empty codes are dropped, so the list may be shorter than salesDetailMinInfoList;
                // order and duplicates are kept.
                if (itemCode != null && itemCode.length() > 0) {
                    itemCodes.add(itemCode);
                }
            }

            cart.setItemCodes(itemCodes);

        } catch (JSONException e) {
            e.printStackTrace();
            // Discards the partly filled Cart, so callers see either null or a complete result.
            return null;
        }

        return cart;
    }
}
