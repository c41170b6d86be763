/*
 * Exposes one custom permission name as a compile-time string constant for reuse.
 */
package com.welvanix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welvanix.permission.C2D_MESSAGE";
    }
}
