/*
 * Exposes a single constant, the C2D_MESSAGE permission name, inside a nested permission class.
 */
package com.applovin;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.obnomex.minifazenda2.gcm.permission.C2D_MESSAGE";
    }
}
