/*
 * Defines one permission string constant, grouped under the nested permission class here.
 */
package com.obnomex.dragonninjas;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
