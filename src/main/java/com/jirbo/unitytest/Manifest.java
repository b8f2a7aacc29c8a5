/*
 * Provides a single permission name constant through the nested static permission class.
 */
package com.jirbo.unitytest;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
