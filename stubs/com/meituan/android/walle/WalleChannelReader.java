// Stand-in for Walle's WalleChannelReader (not served): reads the "channel" value that Walle writes as
// JSON into the APK signing block (id 0x71777777) of the app's APK; no APK, block or value gives null.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            String json = readBlock(file, CHANNEL_BLOCK_ID);
            return json == null ? null : new JSONObject(json).optString("channel", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readBlock(RandomAccessFile file, int id) throws Exception {
        // End of central directory: signature 0x06054b50, the central directory offset at +16
        long length = file.length();
        long eocd = -1;
        for (long p = length - 22; p >= Math.max(0, length - 22 - 0xffff); p--) {
            file.seek(p);
            if (Integer.reverseBytes(file.readInt()) == 0x06054b50) {
                eocd = p;
                break;
            }
        }
        if (eocd < 0) {
            return null;
        }
        long centralDir = read(file, eocd + 16, 4).getInt() & 0xffffffffL;
        // The signing block ends just before the central directory: size (8 bytes) and magic (16 bytes)
        ByteBuffer footer = read(file, centralDir - 24, 24);
        long blockSize = footer.getLong();
        byte[] magic = new byte[16];
        footer.get(magic);
        if (!"APK Sig Block 42".equals(new String(magic, StandardCharsets.US_ASCII))) {
            return null;
        }
        // Pairs of (length 8 bytes, id 4 bytes, value), between the leading size and the footer
        ByteBuffer pairs = read(file, centralDir - blockSize, (int) blockSize - 24);
        while (pairs.remaining() >= 12) {
            long pairLength = pairs.getLong();
            int pairId = pairs.getInt();
            byte[] value = new byte[(int) pairLength - 4];
            pairs.get(value);
            if (pairId == id) {
                return new String(value, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws Exception {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
