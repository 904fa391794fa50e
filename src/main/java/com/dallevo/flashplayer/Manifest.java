/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.dallevo.flashplayer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dallevo.flashplayer.permission.C2D_MESSAGE";
    }
}
