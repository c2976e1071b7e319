package com.xiaomi.gamecenter.channel.apksig;

/**
 * The APK's ZIP layout or signing block is malformed.
 */
public class ApkFormatException extends Exception {

    public ApkFormatException(String message) {
        super(message);
    }
}
