/*
 * Static helpers for the soft keyboard, the app's notification settings screen and lenient int
 * parsing.
 */
package jp.co.taltario.shoppingsearch.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Util {

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard however it was shown. view only supplies the window token.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method shows the keyboard only for the view it is currently serving, so view
        // should already have focus.
        inputMethodManager.showSoftInput(view, 0);
    }

    /**
     * このアプリの通知設定画面を開くIntentを返します。
     * The app notification screen exists from API 21 (Lollipop); its public action and extra
     * came with API 26. Older versions open the app's detail settings instead.
     */
    public static Intent newAppNotificationSettingsIntent(Context context) {
        Intent intent;
        // The check goes from newest to oldest, so each device takes the first branch its API
        // level allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            // These string keys are what the settings screen reads on API 21 to 25; the package
            // alone is not enough there, so the uid is added too.
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI tells the details screen which app to open.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
        }
        return intent;
    }

    /**
     * 数値文字列をintにします。数値でない場合は0
     */
    public static int toIntSafely(String value) {
        try {
            // "12" gives 12. " 12", "1.5", null and "2147483648", which overflows int, all give 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
