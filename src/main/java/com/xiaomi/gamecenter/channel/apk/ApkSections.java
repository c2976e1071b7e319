package com.xiaomi.gamecenter.channel.apk;

import java.nio.ByteBuffer;

/**
 * The four sections of an APK, each with its offset in the file.
 */
public class ApkSections {
    public Pair<ByteBuffer, Long> contents;
    public Pair<ByteBuffer, Long> signingBlock;
    public Pair<ByteBuffer, Long> centralDir;
    public Pair<ByteBuffer, Long> eocd;
}
