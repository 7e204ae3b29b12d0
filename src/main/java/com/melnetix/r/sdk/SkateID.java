package com.melnetix.r.sdk;

public enum SkateID {
    MASTER(0x31), // '1'
    SLAVE(0x32),  // '2'
    BLINK(0x33);  // '3', as the B1 frame of assemblePacket writes it

    int value;

    SkateID(int value) {
        this.value = value;
    }
}
