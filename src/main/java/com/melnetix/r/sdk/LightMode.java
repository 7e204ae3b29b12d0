/*
 * Maps each light mode to an integer code; fromInt returns the mode whose code equals its
 * argument, or null when none does.
 */
package com.melnetix.r.sdk;

public enum LightMode {
    CLOSE(0x4e),
    OPEN(0x41),
    OPENBEHIND(0x42),
    NORMAL(0x51);

    int value;

    LightMode(int value) {
        this.value = value;
    }

    public static LightMode fromInt(int value) {
        for (LightMode mode : LightMode.values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
