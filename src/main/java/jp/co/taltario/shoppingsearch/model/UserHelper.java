/*
 * Stores the signed-in User as a Gson JSON string under the preferences key "user_info" and reads
 * it back. remove writes a serialized null, which Gson writes as "null" and parses back to null.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import jp.co.taltario.shoppingsearch.ShoppingSearchApplication;
import jp.co.taltario.shoppingsearch.model.entity.User;

public class UserHelper
{
    public static User getUserFromPreferences(Context context)
    {
        // read json
        String json = PreferencesHelper.getString(context, "user_info");

        // get type
        Type type = new TypeToken<User>(){}.getType();

        // convert
        Gson gson = new Gson();
        // If nothing was stored, the string read back is null and Gson's fromJson returns null, so
        // callers must handle a null User.
        return gson.fromJson(json, type);
    }

    public static void commitUserToPreferences(Context context, User user)
    {
        // to json
        Gson gson = new Gson();
        String json = gson.toJson(user);

        // commit to preferences
        PreferencesHelper.commitString(ShoppingSearchApplication.getContext(), "user_info", json);
    }

    public static void remove(Context context)
    {
        commitUserToPreferences(context, null);
    }
}
