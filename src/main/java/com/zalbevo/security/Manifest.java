/*
 * Holds the custom permission names of this package as string constants, so code can refer to them
 * without repeating the literals.
 */
package com.zalbevo.security;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalbevo.security.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.zalbevo.security.push.permission.MESSAGE";

        public static final String MIPUSH_RECEIVE = "com.zalbevo.security.permission.MIPUSH_RECEIVE";
    }
}
