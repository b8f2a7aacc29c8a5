/*
 * Holds one permission name string, exposed as a constant of nested class permission.
 */
package com.google.android.gms.wallet;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
