// A stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl),
// because no registry serves that artifact. send() records nothing remote; it only logs the hit at debug level.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "GAv4";

    // Parameters set on the tracker are sent with every later hit.
    private final Map<String, String> params = new HashMap<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        // Merges only the tracker's own fields; the real Tracker also adds client and device
        // fields.
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        Log.d(TAG, "hit dropped: " + sent);
    }
}
