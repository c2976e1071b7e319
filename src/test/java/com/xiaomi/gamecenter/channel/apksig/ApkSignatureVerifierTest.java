/*
 * Tests ApkSignatureVerifier against APKs built in memory: a small commented ZIP into which apk()
 * splices an APK Signing Block holding chosen entries. computeDigest is expected to hash the file
 * as though the channel entry were absent, to give null when there is no channel entry or no file,
 * and to throw SignatureException for a non-ZIP, a missing block or a block without the V2_ID
 * entry. hasApkSignatureV2 must answer false, not throw, for every bad input.
 */
package com.xiaomi.gamecenter.channel.apksig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkSignatureVerifierTest {

    /**
     * Ids of the block entries; the verifier's results depend on which of the two is present.
     */
    private static final int V2_ID = -262969152;
    private static final int CHANNEL_ID = 1296648281;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void computeDigestHashesTheApkWithoutTheChannelEntry() throws Exception {
        Map<Integer, byte[]> entries = new LinkedHashMap<>();
        entries.put(V2_ID, new byte[100]);
        // Captured before the channel entry is added, so it equals the channel APK minus that
        // entry, with the EOCD offset matching the smaller block.
        byte[] withoutChannel = apk(entries);
        entries.put(CHANNEL_ID, "channel-7".getBytes("UTF-8"));
        File withChannel = write(apk(entries));

        // Formatting the positive BigInteger with %064x gives the digest as 64 lowercase hex
        // digits, leading zeros kept.
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(withoutChannel);
        assertEquals(String.format("%064x", new BigInteger(1, expected)),
                ApkSignatureVerifier.computeDigest(withChannel.getPath(), "SHA-256"));
        // Without a channel entry, or without a file, the result is null rather than a digest.
        assertNull(ApkSignatureVerifier.computeDigest(write(withoutChannel).getPath(), "SHA-256"));
        assertNull(ApkSignatureVerifier.computeDigest(new File(folder.getRoot(), "missing.apk").getPath(), "SHA-256"));
    }

    @Test
    public void computeDigestRejectsMalformedApks() throws Exception {
        Map<Integer, byte[]> channelOnly = new LinkedHashMap<>();
        channelOnly.put(CHANNEL_ID, new byte[8]);
        // Three failures: not a ZIP at all, a ZIP with no signing block, and a block without the
        // V2 entry.
        for (byte[] bad : new byte[][] {"not a zip at all".getBytes("UTF-8"), apk(null), apk(channelOnly)}) {
            String path = write(bad).getPath();
            assertThrows(SignatureException.class, () -> ApkSignatureVerifier.computeDigest(path, "SHA-256"));
        }
    }

    @Test
    public void hasApkSignatureV2OnlyWithTheV2Entry() throws Exception {
        Map<Integer, byte[]> entries = new LinkedHashMap<>();
        entries.put(CHANNEL_ID, new byte[8]);
        // The channel entry alone does not count as a V2 signature; adding the V2 entry makes the
        // answer true.
        assertFalse(ApkSignatureVerifier.hasApkSignatureV2(write(apk(entries)).getPath()));
        entries.put(V2_ID, new byte[16]);
        assertTrue(ApkSignatureVerifier.hasApkSignatureV2(write(apk(entries)).getPath()));

        assertFalse(ApkSignatureVerifier.hasApkSignatureV2(write(apk(null)).getPath()));
        assertFalse(ApkSignatureVerifier.hasApkSignatureV2(write("not a zip at all".getBytes("UTF-8")).getPath()));
        assertFalse(ApkSignatureVerifier.hasApkSignatureV2(new File(folder.getRoot(), "missing.apk").getPath()));
    }

    private File write(byte[] data) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * A ZIP with a commented EOCD and more than one 8 KiB read of contents, with an APK Signing
     * Block of the given entries spliced in before the central directory; none for null.
     */
    private static byte[] apk(Map<Integer, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // The fixed seed makes every run build the same bytes, and random data barely
            // deflates, which keeps the entry large.
            byte[] payload = new byte[20000];
            new Random(1).nextBytes(payload);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(payload);
            zip.closeEntry();
            // The comment gives the EOCD a non-zero comment length, so the EOCD search has to look
            // back past it.
            zip.setComment("test apk");
        }
        byte[] zip = out.toByteArray();
        if (entries == null) {
            return zip;
        }
        ByteBuffer eocd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // The EOCD record is 22 bytes plus the comment, so with the 8-byte comment it starts 30
        // bytes from the end.
        int eocdOffset = zip.length - 22 - "test apk".length();
        // The central directory offset field sits 16 bytes into the EOCD record.
        int cdOffset = eocd.getInt(eocdOffset + 16);

        // The size counts all but its own 8 bytes: each entry adds an 8-byte length, a 4-byte id
        // and its value, and the trailing size and magic add 24; a lone 100-byte entry gives 136
        // and a 144-byte buffer.
        long size = 24;
        for (byte[] value : entries.values()) {
            size += 12 + value.length;
        }
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size);
        for (Map.Entry<Integer, byte[]> entry : entries.entrySet()) {
            // Each entry's length covers its id and value, hence value length plus 4.
            block.putLong(entry.getValue().length + 4).putInt(entry.getKey()).put(entry.getValue());
        }
        block.putLong(size).putLong(2334950737559900225L).putLong(3617552046287187010L);
        // The central directory moves forward by the whole block, so its offset in the EOCD grows
        // by the same amount; the size field stays the same.
        eocd.putInt(eocdOffset + 16, cdOffset + block.capacity());

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Contents first, then the block, then the central directory and EOCD, unchanged except
        // for the patched offset.
        result.write(zip, 0, cdOffset);
        result.write(block.array());
        result.write(zip, cdOffset, zip.length - cdOffset);
        return result.toByteArray();
    }
}
