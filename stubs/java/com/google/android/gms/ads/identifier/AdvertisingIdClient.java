/*
 * Stand-in for Google Play services (not rebuilt here): the advertising id, one per device,
 * made on first use and kept; missing Play services throw.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (available != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(available);
        }
        SharedPreferences prefs = context.getSharedPreferences("gms_adid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            // A random id is kept in this app's own preferences, so each app gets its own, while
            // Play services give one id shared by all apps.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id);
    }
}
