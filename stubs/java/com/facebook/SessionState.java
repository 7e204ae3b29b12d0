// Stand-in for Facebook SDK 3's SessionState: the states a Session passes through while it opens.
package com.facebook;

public enum SessionState {
    OPENING, OPENED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
