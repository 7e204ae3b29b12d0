package com.melnetix.r.sdk;

import java.nio.charset.Charset;

public class BleUtil {
    private static final int AD_TYPE_SHORT_NAME = 0x08;
    private static final int AD_TYPE_COMPLETE_NAME = 0x09;

    /**
     * Walks the AD structures of an advertisement (length, type, data) and keeps the complete or
     * shortened local name. A record without one gives a null name.
     */
    public static BleAdvertisedData parseAdvertisedData(byte[] advertisedData) {
        String name = null;
        int i = 0;
        while (i < advertisedData.length) {
            int length = advertisedData[i] & 0xFF;
            if (length == 0 || i + length >= advertisedData.length) {
                break;
            }
            int type = advertisedData[i + 1] & 0xFF;
            if (type == AD_TYPE_COMPLETE_NAME || type == AD_TYPE_SHORT_NAME) {
                name = new String(advertisedData, i + 2, length - 1, Charset.forName("UTF-8"));
            }
            i += length + 1;
        }
        return new BleAdvertisedData(name);
    }

    public static class BleAdvertisedData {
        private String name;

        BleAdvertisedData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
