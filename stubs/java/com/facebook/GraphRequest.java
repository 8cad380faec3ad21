/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): graph requests. "me" answers from the
 * current token; the stand-in holds no friend graph, so friends answer with an empty list. Without
 * a token or a network connection the request fails.
 * Callbacks run later on the main thread, as the SDK's do.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback objectCallback;
    private final GraphJSONArrayCallback arrayCallback;
    private final Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback objectCallback, GraphJSONArrayCallback arrayCallback) {
        this.token = token;
        this.objectCallback = objectCallback;
        this.arrayCallback = arrayCallback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback, null);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest(token, null, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookException error = token == null ? new FacebookException("An active access token must be used")
                        : FacebookSdk.isOnline() ? null : new FacebookException("No internet connection");
                if (arrayCallback != null) {
                    arrayCallback.onCompleted(error == null ? new JSONArray() : null, new GraphResponse(error));
                    return;
                }
                JSONObject me = null;
                if (error == null) {
                    try {
                        me = new JSONObject().put("id", token.getUserId());
                    } catch (JSONException e) {
                        error = new FacebookException(e.toString());
                    }
                }
                objectCallback.onCompleted(me, new GraphResponse(error));
            }
        });
    }
}
