/*
 * Holds a constant naming the full cross-user interaction permission for use in app code.
 */
package com.elnevex.clashlords;

public final class Manifest {

    /**
     * 补充交叉用户操作权限
     */
    public static final class permission {
        public static final java.lang.String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }

}
