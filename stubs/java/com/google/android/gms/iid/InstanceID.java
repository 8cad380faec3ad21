/*
 * Stand-in for Google Play services (not rebuilt here): push tokens, one per sender and scope,
 * made on request and kept until deleted; missing Play services throw.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    private SharedPreferences store() throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return context.getSharedPreferences("gms_iid", Context.MODE_PRIVATE);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        SharedPreferences prefs = store();
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // The token is made locally at random, not issued by the GCM server as in Play
            // services, so no push can reach it.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        store().edit().remove(authorizedEntity + "|" + scope).commit();
    }
}
