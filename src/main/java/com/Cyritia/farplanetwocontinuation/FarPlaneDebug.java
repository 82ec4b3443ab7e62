package com.Cyritia.farplanetwocontinuation;

/**
 * Debug switch: on with -Dfarplane.debug=true or when the debug marker resource is on the classpath.
 */
public final class FarPlaneDebug {
    /**
     * Evaluated once when the class loads, so setting the property later has no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean("farplane.debug")
            || FarPlaneDebug.class.getResource("/farplanetwocontinuation-debug.marker") != null;

    private FarPlaneDebug() {
    }
}
