/*
 * Lists three speed units, MPH, KPH and MPS, that a value may use.
 */
package com.melnetix.r.sdk;

public enum SpeedUnit {
    MPH,
    KPH,
    MPS
}
