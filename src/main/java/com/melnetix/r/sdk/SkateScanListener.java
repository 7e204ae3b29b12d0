package com.melnetix.r.sdk;

import java.util.List;

/**
 * Receives the events of a SkateScanner scan. Discoveries arrive on the scanner's handler thread.
 */
public interface SkateScanListener {
    public void onSkateDiscovered(Skate skate);

    /**
     * Fired when a scan cannot start: no Bluetooth adapter, or Bluetooth is off.
     */
    public void onError();

    public void onScanStarted();

    public void onScanEnded(List<Skate> skates);
}
