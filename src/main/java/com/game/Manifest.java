/*
 * Exposes the same C2D_MESSAGE permission name constant as a nested permission class field.
 */
package com.game;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.obnomex.minifazenda2.gcm.permission.C2D_MESSAGE";
    }
}
