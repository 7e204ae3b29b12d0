package com.melnetix.r.sdk;

public enum SkateControl {
    QUERY(0x51, false),             // 'Q'
    REMOTE(0x52, false),            // 'R'
    REMOTE_CONTROLLER(0x43, false), // 'C'
    GO(0x47, true);                 // 'G', only reported by the skate

    int value;
    /**
     * Read-only controls are only reported by the skate; setControl ignores them.
     */
    boolean readonly;

    SkateControl(int value, boolean readonly) {
        this.value = value;
        this.readonly = readonly;
    }

    /**
     * Returns null when no constant has the given code, so callers must check for null.
     */
    public static SkateControl fromInt(int value) {
        for (SkateControl control : SkateControl.values()) {
            if (control.value == value) {
                return control;
            }
        }
        return null;
    }
}
