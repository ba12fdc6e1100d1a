/*
 * Keeps where the app was launched from in one static field shared across the process. It is null
 * until setLaunchFrom is called.
 */
package jp.co.taltario.shoppingsearch.util;

/**
 * アプリの起動元を保持する
 */
public class LaunchChecker {

    /**
     * 起動元
     */
    public enum LaunchFrom {
        ICON,
        UNKNOWN,
        MAIL,
        PUSH
    }

    private static LaunchFrom launchFrom;

    public static LaunchFrom getLaunchFrom() {
        return launchFrom;
    }

    public static void setLaunchFrom(LaunchFrom from) {
        launchFrom = from;
    }
}
