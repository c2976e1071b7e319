package com.xiaomi.gamecenter.channel.apk;

import java.nio.ByteBuffer;

/**
 * The value of a signing-block entry together with the offsets of the block, the central
 * directory and the End of Central Directory record.
 */
public class SigningBlock {
    public final ByteBuffer signatureBlock;
    public final long signingBlockOffset;
    public final long centralDirOffset;
    public final long eocdOffset;
    public final ByteBuffer eocd;

    public SigningBlock(ByteBuffer signatureBlock, long signingBlockOffset, long centralDirOffset,
                        long eocdOffset, ByteBuffer eocd) {
        this.signatureBlock = signatureBlock;
        this.signingBlockOffset = signingBlockOffset;
        this.centralDirOffset = centralDirOffset;
        this.eocdOffset = eocdOffset;
        this.eocd = eocd;
    }
}
