/*
 * Static lookups of device and app state: whether a network is connected, and the installed app's
 * version name.
 */
package jp.co.taltario.shoppingsearch.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 端末・アプリの状態を取得する
 */
public class SystemManager {

    /**
     * ネットワークに接続されているかを返します。
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, as does a network that exists but
        // is not yet connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * アプリのバージョン名を返します。
     * SplashActivity compares it as a Float, so it has the form "5.12".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package lookup fails, the trace is printed and callers get an empty string
            // rather than null.
            return "";
        }
    }
}
