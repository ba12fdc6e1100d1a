/*
 * Stand-in for Firebase Crashlytics, a remote crash-report service. The served firebase-crashlytics (18.4.3) needs a newer
 * Firebase line (firebase-common 20.3, play-services-tasks 18, firebase-sessions) than the firebase-messaging 22.0.0 the app
 * builds with, and starts only through a merged manifest's component registrars. This keeps the app's calls: it sends nothing
 * and writes what it is given to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * The real getInstance needs an initialized default FirebaseApp; this one needs nothing.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }
}
