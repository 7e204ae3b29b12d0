/*
 * Declares one custom permission name string inside a nested permission class.
 */
package com.pridanor.rocketskates.app;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.pridanor.app.permission.JPUSH_MESSAGE";
    }
}
