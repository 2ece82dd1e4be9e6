/*
 * Declares the custom C2D_MESSAGE permission name as a string constant, so code can refer to this
 * app-specific permission without retyping it.
 */
package com.draviza.sgzapk.hk;

/**
 * The class <code>Manifest</code> keeps track of all Android manifest
 * configuration such as declared application components and uses-permissions.
 */
public final class Manifest {

    /**
     * The class <code>Manifest.permission</code> keeps track of all Android permissions that the application uses.
     */
    public static final class permission {

        public static final String C2D_MESSAGE = "com.draviza.sgzapk.hk.permission.C2D_MESSAGE";

    }
}
