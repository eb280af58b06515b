/*
 * Appends the remaining bytes of each fed buffer, in feed order, to one growing stream that finish
 * copies out as an array.
 */
package com.dx.mobile.risk.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Collects the bytes fed to it; finish returns them.
 */
public class ByteProcessor {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void feed(ByteBuffer buffer) {
        // Takes only the bytes from position to limit and advances the buffer's position, so the
        // caller's buffer is left consumed.
        byte[] chunk = new byte[buffer.remaining()];
        buffer.get(chunk);
        bytes.write(chunk, 0, chunk.length);
    }

    public byte[] finish() {
        return bytes.toByteArray();
    }
}
