/*
 * Locates and checks the APK Signing Block that sits between the ZIP contents and the central
 * directory, and cuts little-endian views out of buffers. A caller gets the EOCD record from
 * ZipUtils and passes it to findCentralDirectoryOffset for a checked central directory offset.
 * That offset goes to findApkSigningBlock, which reads the whole block from the file. sliceFromTo
 * and getByteBuffer then let callers walk the block's contents without copying, and any break in
 * the layout rules surfaces as ApkFormatException.
 */
package com.xiaomi.gamecenter.channel.apksig;

import com.xiaomi.gamecenter.channel.apk.Pair;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Finds the APK Signing Block and slices little-endian views of buffers.
 */
public abstract class ApkSigningBlockUtils {

    /**
     * The block ends with these two longs as its 16-byte magic, read little-endian from the last
     * 16 bytes before the central directory.
     */
    static final long APK_SIG_BLOCK_MAGIC_LO = 2334950737559900225L;
    static final long APK_SIG_BLOCK_MAGIC_HI = 3617552046287187010L;
    /**
     * The smallest possible block is an 8-byte leading size, an 8-byte trailing size and the
     * 16-byte magic, so 32 bytes.
     */
    static final int APK_SIG_BLOCK_MIN_SIZE = 32;

    /**
     * Returns the offset of the central directory, which must end where the EOCD record begins.
     */
    public static long findCentralDirectoryOffset(ByteBuffer eocd, long eocdOffset)
            throws ApkFormatException {
        // The offset is read as an unsigned 32-bit field, so it is never negative.
        long centralDirOffset = ZipUtils.getCentralDirectoryOffset(eocd);
        if (centralDirOffset > eocdOffset) {
            throw new ApkFormatException("ZIP Central Directory offset out of range: "
                    + centralDirOffset + ". ZIP End of Central Directory offset: " + eocdOffset);
        }
        // Only an exact fit passes: an offset of 1000 and a size of 200 must give an EOCD offset
        // of 1200, and any gap or overlap is rejected.
        long centralDirSize = ZipUtils.getCentralDirectorySize(eocd);
        if (centralDirOffset + centralDirSize != eocdOffset) {
            throw new ApkFormatException(
                    "ZIP Central Directory is not immediately followed by End of Central Directory");
        }
        return centralDirOffset;
    }

    /**
     * Returns the whole APK Signing Block (little-endian) that ends where the central directory
     * begins, and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> findApkSigningBlock(RandomAccessFile apk,
            long centralDirOffset) throws IOException, ApkFormatException {
        // The 32-byte minimum also keeps the 24-byte footer read from seeking before the start of
        // the file.
        if (centralDirOffset < APK_SIG_BLOCK_MIN_SIZE) {
            throw new ApkFormatException("APK too small for APK Signing Block. ZIP Central Directory offset: "
                    + centralDirOffset);
        }
        // The footer is the last 24 bytes before the central directory: the block size at 0, then
        // the two magic longs at 8 and 16.
        ByteBuffer footer = ByteBuffer.allocate(24);
        footer.order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(centralDirOffset - footer.capacity());
        apk.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
        if ((footer.getLong(8) != APK_SIG_BLOCK_MAGIC_LO)
                || (footer.getLong(16) != APK_SIG_BLOCK_MAGIC_HI)) {
            throw new ApkFormatException("No APK Signing Block before ZIP Central Directory");
        }
        // The stored size counts everything after the leading 8-byte size field, so it must cover
        // at least the 24-byte footer; the upper bound keeps size plus 8 within an int for the
        // allocation.
        long apkSigBlockSizeInFooter = footer.getLong(0);
        if ((apkSigBlockSizeInFooter < footer.capacity())
                || (apkSigBlockSizeInFooter > Integer.MAX_VALUE - 8)) {
            throw new ApkFormatException("APK Signing Block size out of range: " + apkSigBlockSizeInFooter);
        }
        // A stored size of 100 gives a 108-byte block that starts 108 bytes before the central
        // directory.
        int totalSize = (int) (apkSigBlockSizeInFooter + 8);
        long apkSigBlockOffset = centralDirOffset - totalSize;
        if (apkSigBlockOffset < 0) {
            throw new ApkFormatException("APK Signing Block offset out of range: " + apkSigBlockOffset);
        }
        // The whole block is read, from the leading size to the magic, so indexes in the buffer
        // equal offsets from the block's start.
        ByteBuffer apkSigBlock = ByteBuffer.allocate(totalSize);
        apkSigBlock.order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(apkSigBlockOffset);
        apk.readFully(apkSigBlock.array(), apkSigBlock.arrayOffset(), apkSigBlock.capacity());
        // The leading copy of the size must equal the trailing one, or the bytes found are not one
        // consistent block.
        long apkSigBlockSizeInHeader = apkSigBlock.getLong(0);
        if (apkSigBlockSizeInHeader != apkSigBlockSizeInFooter) {
            throw new ApkFormatException("APK Signing Block sizes in header and footer do not match: "
                    + apkSigBlockSizeInHeader + " vs " + apkSigBlockSizeInFooter);
        }
        return Pair.create(apkSigBlock, apkSigBlockOffset);
    }

    /**
     * Returns a little-endian view of [start, end) of the source, whose position and limit stay
     * as they are.
     */
    public static ByteBuffer sliceFromTo(ByteBuffer source, int start, int end) {
        // Checked against capacity rather than limit, so a slice may reach past the source's
        // current limit.
        if (start < 0 || end < start || end > source.capacity()) {
            throw new IllegalArgumentException("Slice [" + start + ", " + end
                    + ") out of range, capacity: " + source.capacity());
        }
        // Position and limit are saved so the finally block restores them even if slicing throws.
        int originalLimit = source.limit();
        int originalPosition = source.position();
        try {
            source.limit(end);
            source.position(start);
            // The slice shares the source's bytes with index 0 at start, but does not inherit its
            // byte order, so little-endian is set again.
            ByteBuffer result = source.slice();
            result.order(ByteOrder.LITTLE_ENDIAN);
            return result;
        } finally {
            source.limit(originalLimit);
            source.position(originalPosition);
        }
    }

    /**
     * Returns a little-endian view of the next size bytes of the source and moves the
     * source's position past them. The view shares the source's backing array.
     */
    public static ByteBuffer getByteBuffer(ByteBuffer source, int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size: " + size);
        }
        int originalLimit = source.limit();
        int position = source.position();
        // The limit < position test catches int overflow for a huge size; position 10 and size 5
        // give limit 15, and the source ends at 15.
        int limit = position + size;
        if ((limit < position) || (limit > originalLimit)) {
            throw new BufferUnderflowException();
        }
        source.limit(limit);
        try {
            ByteBuffer result = source.slice();
            result.order(ByteOrder.LITTLE_ENDIAN);
            // The position moves only after the slice succeeds, so repeated calls read consecutive
            // fields.
            source.position(limit);
            return result;
        } finally {
            // Only the limit needs restoring, because the new position is the intended result.
            source.limit(originalLimit);
        }
    }

    /**
     * ZipUtils calls this before reading a field, since a big-endian buffer would give
     * byte-swapped values.
     */
    public static void checkByteOrderLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }
}
