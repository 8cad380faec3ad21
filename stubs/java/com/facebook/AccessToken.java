/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the signed-in user's token,
 * made current by a successful login and cleared by logout.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String userId, Collection<String> permissions) {
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        currentAccessToken = token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
