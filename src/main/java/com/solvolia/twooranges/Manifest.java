/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.solvolia.twooranges;

public final class Manifest {
    public static final class permission {
        public static final String twooranges="getui.permission.GetuiService.com.solvolia.twooranges";
    }
}
