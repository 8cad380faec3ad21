/*
 * Stand-in for the game engine's native side (Cocos2d-x and the game's C++ code, not rebuilt
 * here). Under Robolectric these shadows take the place of the Java side's native methods: each
 * call is logged and kept, so runs and tests can read what the Java side reported.
 */
package org.cocos2dx.lib;

import android.util.Log;

import com.velverel.lib.VelverelActivity;
import com.velverel.plugin.PluginUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class NativeEngine {
    private static final String TAG = "NativeEngine";

    /** One onPluginResult call: the plugin request id, the result code and its JSON. */
    public static class PluginResult {
        public final int pluginId;
        public final int callId;
        public final String json;

        PluginResult(int pluginId, int callId, String json) {
            this.pluginId = pluginId;
            this.callId = callId;
            this.json = json;
        }

        @Override
        public String toString() {
            return pluginId + " " + callId + " " + json;
        }
    }

    public static final List<Integer> alerts = new ArrayList<Integer>();
    public static final List<PluginResult> pluginResults = new ArrayList<PluginResult>();

    @Implements(value = VelverelActivity.class, isInAndroidSdk = false)
    public static class ShadowVelverelActivity extends ShadowActivity {
        @Implementation
        public static void alertCallback(int index) {
            Log.i(TAG, "alertCallback " + index);
            alerts.add(index);
        }
    }

    @Implements(value = PluginUtils.class, isInAndroidSdk = false)
    public static class ShadowPluginUtils {
        @Implementation
        public static void onPluginResult(int pluginId, int callId, String jsonDetails) {
            PluginResult result = new PluginResult(pluginId, callId, jsonDetails);
            Log.i(TAG, "onPluginResult " + result);
            pluginResults.add(result);
        }
    }
}
