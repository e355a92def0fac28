package com.selmevia.orion.editor.media.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.CRC32C;

/** Helpers for files kept in cloud storage. */
public final class ExternalStorageUtil {

    private ExternalStorageUtil() {
    }

    /** The CRC32C of the file, as the four big-endian bytes in Base64 (the form cloud storage reports). */
    public static String generate64EncodedCrc32C(File file) throws IOException {
        CRC32C crc = new CRC32C();
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            for (int n; (n = in.read(buf)) > 0; ) {
                crc.update(buf, 0, n);
            }
        }
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
