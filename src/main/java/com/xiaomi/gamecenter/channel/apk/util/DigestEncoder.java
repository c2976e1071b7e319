package com.xiaomi.gamecenter.channel.apk.util;

public class DigestEncoder {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns the bytes as a lowercase hex string, two digits a byte.
     */
    public static String encode(byte[] data) {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            result[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            result[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(result);
    }
}
