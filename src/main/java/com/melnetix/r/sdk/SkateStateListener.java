package com.melnetix.r.sdk;

/**
 * An interface responsible for monitoring the current rider's state, sent from the skate.
 */
public interface SkateStateListener {
    /**
     * When the state changes, this will be fired
     * @param newState The new state, as an int.
     * @param lastState The previous state, as an int.
     */
    public void onSkateStatusChanged(int newState, int lastState);

    /**
     * These callbacks carry no arguments, so listeners must get any data from elsewhere.
     */
    public void onMileageFinish();

    public void onSkateDataReceived();

    public void onSkateDataSent();
}
