/*
 * Exposes one permission name as a constant, read through the nested permission class.
 */
package com.batch.android;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
