/*
 * Publishes one permission string as a compile-time constant inside a nested permission holder
 * class.
 */
package com.google.android.gms.appstate;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
