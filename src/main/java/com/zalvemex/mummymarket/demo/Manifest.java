/*
 * Exposes a custom permission name as a string constant for code references.
 */
package com.zalvemex.mummymarket.demo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalvemex.mummymarket.demo.permission.C2D_MESSAGE";
    }
}
