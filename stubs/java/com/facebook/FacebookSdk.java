/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): SDK set-up, and whether the
 * device can reach the graph.
 */
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static boolean isOnline() {
        NetworkInfo network = ((ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
