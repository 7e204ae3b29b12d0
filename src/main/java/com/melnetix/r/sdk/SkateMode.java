package com.melnetix.r.sdk;

public enum SkateMode {
    QUERY(0x51),       // 'Q', asks for no change, like LightMode.NORMAL
    BEGINNER(0x42),    // 'B'
    NORMAL(0x4e),      // 'N'
    PERFORMANCE(0x50); // 'P'

    int value;

    SkateMode(int value) {
        this.value = value;
    }

    /**
     * Returns null when no constant has the given code, so callers must check for null.
     */
    public static SkateMode fromInt(int value) {
        for (SkateMode mode : SkateMode.values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
