/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): SDK set-up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
