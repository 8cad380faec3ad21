/*
 * Stand-in for the TalkingData game analytics SDK (not rebuilt here): each call writes what it reports to the
 * log (tag TalkingData).
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TalkingDataGA {
    static void report(String what) {
        Log.i("TalkingData", what);
    }

    public static void init(Context context, String appId, String channelId) {
        report("init " + appId + " " + channelId);
    }

    public static void onPause(Activity activity) {
        report("onPause " + activity.getClass().getSimpleName());
    }

    public static void onResume(Activity activity) {
        report("onResume " + activity.getClass().getSimpleName());
    }

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        report("onEvent " + eventId + " " + eventData);
    }
}
