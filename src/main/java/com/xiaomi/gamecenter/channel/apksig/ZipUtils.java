package com.xiaomi.gamecenter.channel.apksig;

import com.xiaomi.gamecenter.channel.apk.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the ZIP End of Central Directory (EOCD) record.
 */
public abstract class ZipUtils {

    private static final int ZIP_EOCD_REC_MIN_SIZE = 22;
    private static final int ZIP_EOCD_REC_SIG = 0x06054b50;
    private static final int ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET = 20;
    private static final int ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET = 12;
    private static final int ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET = 16;
    private static final int UINT16_MAX_VALUE = 0xffff;

    private static final int ZIP64_EOCD_LOCATOR_SIZE = 20;
    private static final int ZIP64_EOCD_LOCATOR_SIG = 0x07064b50;

    /**
     * Returns the EOCD record (little-endian, from its signature to the end of the file) and its
     * offset in the file, or null when the file has none. The record ends with a comment of up
     * to 65535 bytes, so the search goes back that far from the end.
     */
    public static Pair<ByteBuffer, Long> findZipEndOfCentralDirectory(RandomAccessFile zip)
            throws IOException {
        long fileSize = zip.length();
        if (fileSize < ZIP_EOCD_REC_MIN_SIZE) {
            return null;
        }
        int maxCommentSize = (int) Math.min(UINT16_MAX_VALUE, fileSize - ZIP_EOCD_REC_MIN_SIZE);
        ByteBuffer buf = ByteBuffer.allocate(ZIP_EOCD_REC_MIN_SIZE + maxCommentSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        long bufOffsetInFile = fileSize - buf.capacity();
        zip.seek(bufOffsetInFile);
        zip.readFully(buf.array(), buf.arrayOffset(), buf.capacity());

        for (int commentSize = 0; commentSize <= maxCommentSize; commentSize++) {
            int eocdPos = buf.capacity() - ZIP_EOCD_REC_MIN_SIZE - commentSize;
            if (buf.getInt(eocdPos) == ZIP_EOCD_REC_SIG
                    && (buf.getShort(eocdPos + ZIP_EOCD_COMMENT_LENGTH_FIELD_OFFSET) & 0xffff) == commentSize) {
                buf.position(eocdPos);
                ByteBuffer eocd = buf.slice();
                eocd.order(ByteOrder.LITTLE_ENDIAN);
                return Pair.create(eocd, bufOffsetInFile + eocdPos);
            }
        }
        return null;
    }

    /**
     * Whether a ZIP64 EOCD locator stands just before the EOCD record.
     */
    public static boolean isZip64(RandomAccessFile zip, long zipEndOfCentralDirectoryOffset)
            throws IOException {
        long locatorOffset = zipEndOfCentralDirectoryOffset - ZIP64_EOCD_LOCATOR_SIZE;
        if (locatorOffset < 0) {
            return false;
        }
        zip.seek(locatorOffset);
        // RandomAccessFile reads big-endian; the signature is stored little-endian.
        return Integer.reverseBytes(zip.readInt()) == ZIP64_EOCD_LOCATOR_SIG;
    }

    public static long getCentralDirectoryOffset(ByteBuffer zipEndOfCentralDirectory) {
        return getUnsignedInt32(zipEndOfCentralDirectory, ZIP_EOCD_CENTRAL_DIR_OFFSET_FIELD_OFFSET);
    }

    public static long getCentralDirectorySize(ByteBuffer zipEndOfCentralDirectory) {
        return getUnsignedInt32(zipEndOfCentralDirectory, ZIP_EOCD_CENTRAL_DIR_SIZE_FIELD_OFFSET);
    }

    private static long getUnsignedInt32(ByteBuffer zipEndOfCentralDirectory, int fieldOffset) {
        ApkSigningBlockUtils.checkByteOrderLittleEndian(zipEndOfCentralDirectory);
        return zipEndOfCentralDirectory.getInt(zipEndOfCentralDirectory.position() + fieldOffset)
                & 0xffffffffL;
    }
}
