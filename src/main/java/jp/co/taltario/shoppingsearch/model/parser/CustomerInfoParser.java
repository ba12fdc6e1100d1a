/*
 * Builds a User from a customer JSON response. The rcd key must exist, the mi block is optional
 * and the ai block is required. Any JSON error, such as a missing key inside mi or ai, makes the
 * whole parse return null rather than a partly filled User.
 */
package jp.co.taltario.shoppingsearch.model.parser;

import jp.co.taltario.shoppingsearch.model.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoParser {

    public static User parse(String data) {

        User user = null;

        try {

            JSONObject rootObj = new JSONObject(data);

            user = new User();

            // Fails parsing when "rcd" is missing
            rootObj.getString("rcd");

            JSONObject miObj;

            // When mi is absent or explicitly null, every member field set below keeps its User
            // default and parsing continues.
            if (rootObj.has("mi") && !rootObj.isNull("mi")) {

                miObj = rootObj.getJSONObject("mi");

                user.setNickName(miObj.getString("nickname"));
                user.setCustomerId(miObj.getString("customerId"));
                // balancePoint, expirePoint and ecOrderCount are read as ints; the other mi fields
                // are read as strings.
                user.setBalancePoint(miObj.getInt("balancePoint"));
                user.setCustomerStatus(miObj.getString("customerStatus"));
                user.setBirthday(miObj.getString("birthday"));
                user.setSexDiv(miObj.getString("sexDiv"));
                user.setExpirePoint(miObj.getInt("expirePoint"));
                user.setCustomerRankId(miObj.getString("customerRankId"));
                user.setCustomerRankName(miObj.getString("customerRankName"));
                user.setPrivateRankId(miObj.getString("privateRankId"));
                user.setTargetingId(miObj.getString("targetingId"));
                user.setCardId(miObj.getString("cardId"));
                user.setCardIssueRealStoreId(miObj.getString("cardIssueRealStoreId"));
                user.setCardStatus(miObj.getString("cardStatus"));
                user.setDeviceDiv(miObj.getString("deviceDiv"));
                user.setUserAgent(miObj.getString("userAgent"));
                user.setTrackingId(miObj.getString("trackingId"));
                user.setEcOrderCount(miObj.getInt("ecOrderCount"));

            }

            // Unlike mi, ai is read unconditionally, so a missing ai fails the parse even after mi
            // was copied.
            JSONObject aiObj = rootObj.getJSONObject("ai");

            user.setActk(aiObj.getString("actk"));
            user.setCurrentDeviceDiv(aiObj.getString("currentDeviceDiv"));
            user.setViewType(aiObj.getString("viewType"));
            user.setVisitorId(aiObj.getString("visitorId"));

        } catch (JSONException e) {
            e.printStackTrace();
            // The User created earlier is dropped here.
            return null;
        }

        return user;
    }
}
