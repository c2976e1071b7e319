/*
 * Computes a message digest of an APK as it would read with one entry dropped from its APK Signing
 * Block, and separately checks whether that block holds the entry with ID -262969152.
 * computeDigest finds the End of Central Directory (EOCD) record, the central directory and the
 * signing block through ZipUtils, and checks that their offsets agree. It then parses the block's
 * ID-value pairs, rebuilds the block without entry 1296648281 using buildSigningBlock, and streams
 * the file into the digest. While streaming it splices in the rebuilt block and a central
 * directory offset shifted by the size difference. hasApkSignatureV2 relies on
 * parseSignatureBlock, which walks the same pairs but returns null instead of throwing on format
 * errors. The methods share no state, and each opens its own RandomAccessFile.
 */
package com.xiaomi.gamecenter.channel.apksig;

import com.xiaomi.gamecenter.channel.apk.ApkSections;
import com.xiaomi.gamecenter.channel.apk.Pair;
import com.xiaomi.gamecenter.channel.apk.SigningBlock;
import com.xiaomi.gamecenter.channel.apk.util.DigestEncoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApkSignatureVerifier {

    /**
     * Returns the DigestEncoder form of the digest under the named MessageDigest algorithm. It
     * returns null when the path does not exist or the block has no entry 1296648281. It throws
     * SignatureException when the ZIP layout or block is malformed or lacks entry -262969152. The
     * first file handle is closed before each SignatureException thrown during parsing, and after
     * the three sections are read; a second handle does the streaming.
     */
    public static String computeDigest(String apkPath, String algorithm) throws SignatureException, IOException, NoSuchAlgorithmException {
        File apk = new File(apkPath);
        if (!apk.exists()){
            return null;
        }
        RandomAccessFile apkf = new RandomAccessFile(apk, "r");
        Pair<ByteBuffer, Long> eocdAndOffsetInFile = ZipUtils.findZipEndOfCentralDirectory(apkf);
        if (eocdAndOffsetInFile == null) {
            apkf.close();
            throw new SignatureException("Not an APK file: ZIP End of Central Directory record not found");
        }
        ByteBuffer eocdBuf = eocdAndOffsetInFile.getFirst();
        long eocdOffset = eocdAndOffsetInFile.getSecond();
        if (ZipUtils.isZip64(apkf, eocdOffset)) {
            apkf.close();
            throw new SignatureException("ZIP64 APK not supported");
        }
        long cdStartOffset = ZipUtils.getCentralDirectoryOffset(eocdBuf);
        // A central directory starting after the EOCD record cannot precede it as ZIP requires, so
        // the file is rejected before any size arithmetic.
        if (cdStartOffset > eocdOffset) {
            apkf.close();
            throw new SignatureException("ZIP Central Directory offset out of range: " + cdStartOffset
                    + ". ZIP End of Central Directory offset: " + eocdOffset);
        }
        long cdRecordCount = ZipUtils.getCentralDirectorySize(eocdBuf);
        long cdEndOffset = cdStartOffset + cdRecordCount;
        // The central directory must end exactly where the EOCD record begins, because the signing
        // block is located by working backwards from cdStartOffset.
        if (cdEndOffset != eocdOffset) {
            apkf.close();
            throw new SignatureException("ZIP Central Directory is not immediately followed by End of Central Directory");
        }
        // The signing block must fit between offset 0 and the central directory, so a smaller gap
        // cannot hold one.
        if (cdStartOffset < ApkSigningBlockUtils.APK_SIG_BLOCK_MIN_SIZE) {
            apkf.close();
            throw new SignatureException("APK too small for APK Signing Block. ZIP Central Directory offset: " + cdStartOffset);
        }

        //parse APK V2 Signature Block (APK Signing Block)
        ByteBuffer footer = ByteBuffer.allocate(24);
        footer.order(ByteOrder.LITTLE_ENDIAN);
        // The last 24 bytes before the central directory are the block footer: an 8-byte size at 0
        // and the 16-byte magic at 8 and 16, all little-endian.
        apkf.seek(cdStartOffset - footer.capacity());
        apkf.readFully(footer.array(), footer.arrayOffset(), footer.capacity());
        // APK Signing Block magic
        if ((footer.getLong(8) != ApkSigningBlockUtils.APK_SIG_BLOCK_MAGIC_LO)
                || (footer.getLong(16) != ApkSigningBlockUtils.APK_SIG_BLOCK_MAGIC_HI)) {
            apkf.close();
            throw new SignatureException("No APK Signing Block before ZIP Central Directory");
        }
        long apkSigBlockSizeInFooter = footer.getLong(0);
        // The size excludes its own 8-byte field but includes the 24-byte footer, so it is at
        // least 24. The upper bound keeps size plus 8 within int for the cast below.
        if ((apkSigBlockSizeInFooter < footer.capacity())
                || (apkSigBlockSizeInFooter > Integer.MAX_VALUE - 8)) {
            apkf.close();
            throw new SignatureException("APK Signing Block size out of range: " + apkSigBlockSizeInFooter);
        }
        // Adding the 8-byte leading size field gives the whole block. For example, a footer size
        // of 4088 means 4096 bytes starting at cdStartOffset - 4096.
        int totalSize = (int) (apkSigBlockSizeInFooter + 8);
        long apkSigBlockOffset = cdStartOffset - totalSize;
        if (apkSigBlockOffset < 0) {
            apkf.close();
            throw new SignatureException("APK Signing Block offset out of range: " + apkSigBlockOffset);
        }
        ByteBuffer apkSigBlock = ByteBuffer.allocate(totalSize);
        apkSigBlock.order(ByteOrder.LITTLE_ENDIAN);
        apkf.seek(apkSigBlockOffset);
        apkf.readFully(apkSigBlock.array(), apkSigBlock.arrayOffset(), apkSigBlock.capacity());
        long apkSigBlockSizeInHeader = apkSigBlock.getLong(0);
        // A block carries the same size at both ends; a mismatch means the bytes before the footer
        // do not form one consistent block.
        if (apkSigBlockSizeInHeader != apkSigBlockSizeInFooter) {
            apkf.close();
            throw new SignatureException("APK Signing Block sizes in header and footer do not match: "
                    + apkSigBlockSizeInHeader + " vs " + apkSigBlockSizeInFooter);
        }

        Pair<ByteBuffer, Long> apkSigBlockAndOffset =
                Pair.create(apkSigBlock, apkSigBlockOffset);
        // The central directory runs from its start up to the EOCD record, and the contents run
        // from offset 0 up to the signing block. Both lengths are cast to int, so each section
        // must fit in one array.
        Pair<ByteBuffer, Long> centralDir =
                Pair.create(readFileSection(apkf, cdStartOffset, (int) (eocdOffset - cdStartOffset)),
                        Long.valueOf(cdStartOffset));
        Pair<ByteBuffer, Long> contentEntry =
                Pair.create(readFileSection(apkf, 0, (int) apkSigBlockAndOffset.getSecond().longValue()),
                        Long.valueOf(0L));
        apkf.close();

        // Only the signing block buffer, the contents length, the central directory offset and the
        // EOCD offset are read from these sections below.
        ApkSections apkSections = new ApkSections();
        apkSections.contents     = contentEntry;
        apkSections.signingBlock = apkSigBlockAndOffset;
        apkSections.centralDir   = centralDir;
        apkSections.eocd         = eocdAndOffsetInFile;

        //parse APK V2 Signature Block (APK Signing Block)
        Map<Integer, ByteBuffer> idValues = parseIdValuePairs(apkSections.signingBlock.getFirst());

        // A missing -262969152 entry is an error, while a missing 1296648281 entry yields null.
        if (!idValues.containsKey(-262969152)) {
            throw new SignatureException("No APK V3 Signature Scheme block in APK Signing Block");
        }

        if(!idValues.containsKey(1296648281))
            return null;

        // The -262969152 entry is still present, so the map is never empty here and
        // buildSigningBlock's empty-map check cannot fire.
        idValues.remove(Integer.valueOf(1296648281));
        ByteBuffer generateApkSigBlock = buildSigningBlock(idValues);


        byte[] generateApkSigBlockSection = generateApkSigBlock.array();

        // The contents span bytes 0 up to the signing block offset, so this length is where the
        // digest switches to the rebuilt block.
        int generateContentLen = apkSections.contents.getFirst().remaining();
        long originalSigBlockSize = apkSections.signingBlock.getFirst().remaining();
        // position of the central directory offset field inside the EOCD record
        int generateCdOffset = (int) apkSections.eocd.getSecond().longValue() + 16;

        //digest the APK as it would be without the removed block
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // fileOffset tracks the position in the original file, not in the digested stream. The
        // flags mark three one-time steps in order: contents finished, rebuilt block fed and
        // central directory reached, and central directory offset field replaced.
        int fileOffset = 0;
        int readLength = 0;
        int contentSizeReset = 0;
        boolean isInSig = false;
        boolean isAtCdOffset = false;
        boolean isCdOffsetWritten = false;
        int chunkBufferSize = 1024 * 8;

        RandomAccessFile apkf2 = new RandomAccessFile(apkPath, "r");
        long fileSize = apkf2.length();

        byte[] buffer = new byte[chunkBufferSize];
        while (fileOffset < fileSize) {
            // after the contents, feed the rebuilt signing block and continue at the central directory
            if (contentSizeReset != 0 && !isInSig) {
                messageDigest.update(generateApkSigBlockSection);

                // Seeking to the central directory skips the original block's bytes. Advancing
                // fileOffset by the block's size keeps it equal to the file position, now
                // cdStartOffset.
                apkf2.seek(cdStartOffset);

                isInSig = true;
                fileOffset += originalSigBlockSize;
            }
            // feed the central directory offset shifted by the size change of the signing block
            if (isAtCdOffset && !isCdOffsetWritten) {
                // Example: a central directory at 100000, an original block of 4096 bytes and a
                // rebuilt one of 3072 give 100000 - 1024 = 98976, fed as four little-endian bytes
                // as the ZIP field is stored.
                int newCdOffset = (int) (apkSections.centralDir.getSecond()
                        - (originalSigBlockSize - generateApkSigBlock.remaining()));
                isCdOffsetWritten = true;
                messageDigest.update(new byte[] { (byte) newCdOffset, (byte) (newCdOffset >> 8),
                        (byte) (newCdOffset >> 16), (byte) (newCdOffset >>> 24) });

                // The original four offset bytes are skipped so they are not digested as well.
                apkf2.skipBytes(4);
                fileOffset += 4;
            }
            
            
            // Reads are cut short at two boundaries in turn: the end of the contents, then the
            // offset field. Each flag lets its branch fire once, and the next pass does the
            // matching splice. For example, with 20000 content bytes, reads at 0 and 8192 reach
            // 16384, then 16384 + 8192 > 20000 gives a read of 3616.
            if ((contentSizeReset == 0) && ((fileOffset + chunkBufferSize) > generateContentLen)) {
                readLength = (int) (generateContentLen - fileOffset);
                contentSizeReset = 1;
            } else if ((isAtCdOffset == false) && ((fileOffset + chunkBufferSize) > generateCdOffset)) {
                readLength = (int) (generateCdOffset - fileOffset);
                isAtCdOffset = true;
            } else {
                // Between boundaries a full 8 KiB chunk is read, trimmed at the end of the file.
                readLength = chunkBufferSize;
                if ((fileSize - fileOffset) < readLength) {
                    readLength = (int) (fileSize - fileOffset);
                }
            }

            int numRead = apkf2.read(buffer, 0, readLength);
            if (numRead == -1) {
                break;
            }
            fileOffset += numRead;
            messageDigest.update(buffer, 0, numRead);
        }

        apkf2.close();
        byte[] data = messageDigest.digest();
        return DigestEncoder.encode(data);
    }

    /**
     * Reads exactly capacity bytes at position into a new little-endian, array-backed buffer;
     * readFully throws EOFException if the file ends first.
     */
    private static ByteBuffer readFileSection(RandomAccessFile apk, long position, int capacity)
            throws IOException {
        ByteBuffer result = ByteBuffer.allocate(capacity);
        result.order(ByteOrder.LITTLE_ENDIAN);
        apk.seek(position);
        apk.readFully(result.array(), result.arrayOffset(), result.capacity());
        return result;
    }

    /**
     * Writes a signing block from the pairs in map order: leading size, then per pair an 8-byte
     * length (ID plus value), the 4-byte ID and the value bytes, then trailing size and magic.
     * blockSize excludes the leading field, so one 100-byte value gives 24 + 112 = 136 and a
     * 144-byte buffer. Values are copied from array() at their position, so they must be
     * array-backed.
     */
    private static ByteBuffer buildSigningBlock(Map<Integer, ByteBuffer> idValues){

        if (idValues == null || idValues.isEmpty()) {
            throw new RuntimeException(
                    "getNewApkV2SchemeBlock , id value pair is empty");
        }

        // size field + magic, then 8 bytes length and 4 bytes id per entry
        long blockSize = 24L;

        for (Map.Entry<Integer, ByteBuffer> mapValue : idValues.entrySet()) {
            blockSize = blockSize + (mapValue.getValue().remaining() + 12);
        }

        int requiredCapacity = (int) (8L + blockSize);
        ByteBuffer result = ByteBuffer.allocate(requiredCapacity);
        result.order(ByteOrder.LITTLE_ENDIAN);

        result.putLong(blockSize);
        for (Map.Entry<Integer, ByteBuffer> mapValue : idValues.entrySet()) {
            ByteBuffer value = mapValue.getValue();
            int sectionSize = value.remaining();
            result.putLong(sectionSize + 4);
            result.putInt(mapValue.getKey());
            result.put(value.array(), value.arrayOffset() + value.position(), sectionSize);
        }

        result.putLong(blockSize);
        // APK Signing Block magic
        result.putLong(ApkSigningBlockUtils.APK_SIG_BLOCK_MAGIC_LO);
        result.putLong(ApkSigningBlockUtils.APK_SIG_BLOCK_MAGIC_HI);

        // Leftover space would mean the computed size disagrees with the bytes written.
        if (result.remaining() > 0) {
            throw new RuntimeException("generateNewApkV2SchemeBlock error");
        }

        // Flipping sets position 0 with the limit at the end, so computeDigest's remaining() gives
        // the whole block size and array() the whole block.
        result.flip();
        return result;
    }

    /**
     * Returns every ID-value pair of a little-endian signing block buffer in file order, each
     * value obtained from ApkSigningBlockUtils.getByteBuffer with len - 4 bytes. A repeated ID
     * keeps its first position but its last value. It throws SignatureException on truncated or
     * out-of-range entries, or when there are no entries.
     */
    private static Map<Integer,ByteBuffer> parseIdValuePairs(ByteBuffer apkSigBlockIdValues) throws SignatureException {
        // FORMAT:
        // OFFSET       DATA TYPE  DESCRIPTION
        // * @+0  bytes uint64:  size in bytes (excluding this field)
        // * @+8  bytes pairs
        // * @-24 bytes uint64:  size in bytes (same as the one above)
        // * @-16 bytes uint128:  magic
        if (apkSigBlockIdValues.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }

        // Skip the leading size field and the trailing size and magic
        apkSigBlockIdValues = ApkSigningBlockUtils.sliceFromTo(apkSigBlockIdValues, 8,
                apkSigBlockIdValues.capacity() - 24);
        Map<Integer, ByteBuffer> idvalues = new LinkedHashMap<Integer, ByteBuffer>();
        int entryCount = 0;
        while (apkSigBlockIdValues.hasRemaining()) {
            entryCount++;
            if (apkSigBlockIdValues.remaining() < 8) {
                throw new SignatureException(
                        "Insufficient data to read size of APK Signing Block entry #"
                                + entryCount);
            }
            long lenLong = apkSigBlockIdValues.getLong();
            // Each length counts the 4-byte ID, so values under 4 are invalid; the int bound
            // allows the cast below.
            if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
                throw new SignatureException(
                        "APK Signing Block entry #" + entryCount
                                + " size out of range: " + lenLong);
            }
            int len = (int) lenLong;
            // The next entry's position is taken before the ID is read, so the loop moves past the
            // value however many bytes getByteBuffer consumes.
            int nextEntryPos = apkSigBlockIdValues.position() + len;
            if (len > apkSigBlockIdValues.remaining()) {
                throw new SignatureException("APK Signing Block entry #"
                        + entryCount
                        + " size out of range: " + len
                        + ", available: " + apkSigBlockIdValues.remaining());
            }
            int id = apkSigBlockIdValues.getInt();
            idvalues.put(id, ApkSigningBlockUtils.getByteBuffer(apkSigBlockIdValues, len - 4));
            apkSigBlockIdValues.position(nextEntryPos);
        }
        if (idvalues.isEmpty()) {
            throw new SignatureException("not have Id-Value Pair in APK Signing Block entry #" + entryCount);
        }
        return idvalues;

    }

    /**
     * Returns the first entry with ID -262969152 as a SigningBlock, together with the block,
     * central directory and EOCD offsets and the EOCD buffer. Any ApkFormatException thrown inside
     * the try, including a missing entry, becomes null, while IOException propagates.
     */
    private static SigningBlock parseSignatureBlock(RandomAccessFile apkf) throws IOException {
        try {
            Pair<ByteBuffer, Long> eocdAndOffsetInFile = ZipUtils.findZipEndOfCentralDirectory(apkf);
            if (eocdAndOffsetInFile == null) {
                throw new ApkFormatException(
                        "Not an APK file: ZIP End of Central Directory record not found");
            }

            ByteBuffer eocdBuf = eocdAndOffsetInFile.getFirst();
            long eocdCdOffset = eocdAndOffsetInFile.getSecond();

            if (ZipUtils.isZip64(apkf, eocdCdOffset)) {
                throw new ApkFormatException("ZIP64 APK not supported");
            }

            long cdStartOffset = ApkSigningBlockUtils.findCentralDirectoryOffset(eocdBuf, eocdCdOffset);

            Pair<ByteBuffer, Long> schemeBlockResult = ApkSigningBlockUtils.findApkSigningBlock(apkf, cdStartOffset);

            // scheme block
            ByteBuffer sigBlockInFile = schemeBlockResult.getFirst();

            // block start offset
            long apkSigBlockOffset = schemeBlockResult.getSecond();

            ApkSigningBlockUtils.checkByteOrderLittleEndian(sigBlockInFile);

            // As in parseIdValuePairs, only the pairs between the 8-byte leading size and the
            // 24-byte footer are walked.
            ByteBuffer idValues = ApkSigningBlockUtils.sliceFromTo(sigBlockInFile, 8,
                    sigBlockInFile.capacity() - 24);

            int entryCount = 0;
            while (idValues.hasRemaining()) {
                entryCount++;
                if (idValues.remaining() < 8) {
                    throw new ApkFormatException(
                            "Insufficient data to read size of APK Signing Block entry #"
                                    + entryCount);
                }
                long lenLong = idValues.getLong();
                if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
                    throw new ApkFormatException(
                            "APK Signing Block entry #" + entryCount
                                    + " size out of range: " + lenLong);
                }
                int len = (int) lenLong;
                int nextEntryPos = idValues.position() + len;
                if (len > idValues.remaining()) {
                    throw new ApkFormatException("APK Signing Block entry #"
                            + entryCount
                            + " size out of range: " + len
                            + ", available: " + idValues.remaining());
                }
                int id = idValues.getInt();
                // The walk stops at the first match, so entries after it are not checked.
                if (id == -262969152){
                    return new SigningBlock(ApkSigningBlockUtils.getByteBuffer(idValues, len - 4),apkSigBlockOffset,cdStartOffset,eocdCdOffset,eocdBuf);
                }
                idValues.position(nextEntryPos);
            }

            throw new ApkFormatException("No block with ID -262969152 in APK Signing Block.");
        }catch (ApkFormatException e){
            return null;
        }
    }

    /**
     * Returns true only when parseSignatureBlock finds the entry. A missing file or read failure
     * surfaces as IOException and gives false, as does a null result; try-with-resources closes
     * the file.
     */
    public static boolean hasApkSignatureV2(String filePath){
        try (RandomAccessFile apkf = new RandomAccessFile(filePath, "r")) {

            SigningBlock v2 = parseSignatureBlock(apkf);

            if (v2 != null) {
                return true;
            }

        } catch (SignatureException | IOException iOException) {
            return false;
        }
        return false;
    }
}
