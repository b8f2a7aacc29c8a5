/*
 * Exposes a single permission name as a constant via nested class permission.
 */
package prime31.com.facebookplugin;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.obnomex.minifazenda2.permission.C2D_MESSAGE";
    }
}
