/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): hands each activity result to the
 * login or share screen that was started with its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerHandler(int requestCode, ResultHandler handler);

    interface ResultHandler {
        /** Returns false when the result was not one it could read. */
        boolean onResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    return handler != null && handler.onResult(resultCode, data);
                }

                @Override
                public void registerHandler(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
