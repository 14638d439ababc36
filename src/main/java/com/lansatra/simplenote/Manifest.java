/*
 * Holds the package's cloud-to-device messaging permission name as a constant.
 */
package com.lansatra.simplenote;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lansatra.simplenote.permission.C2D_MESSAGE";
    }
}
