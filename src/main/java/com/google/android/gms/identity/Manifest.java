/*
 * Declares a single permission name constant, reachable through the nested permission class only.
 */
package com.google.android.gms.identity;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
