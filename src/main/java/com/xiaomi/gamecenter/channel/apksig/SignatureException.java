package com.xiaomi.gamecenter.channel.apksig;

/**
 * The APK's ZIP layout or signing block is malformed, or lacks the entry it must hold.
 * Unchecked, as hasApkSignatureV2 catches it beside IOException.
 */
public class SignatureException extends RuntimeException {

    public SignatureException(String message) {
        super(message);
    }
}
