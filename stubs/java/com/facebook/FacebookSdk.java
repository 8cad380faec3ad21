/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): SDK set-up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /** The stand-in keeps no set-up of its own. */
    public static void sdkInitialize(Context context) {
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
