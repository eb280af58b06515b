/*
 * Provides string helpers for the risk core: a null-or-empty test, a hex encoder applied to
 * ByteProcessor output, and two joins that place a separator only between elements. toHex catches
 * every Throwable and returns a fallback string, while the joins print errors raised inside their
 * loops and return the text built so far.
 */
package com.dx.mobile.risk.core;

import com.dx.mobile.risk.core.strings.com.security.shell._sre_.StringDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class StringUtils {
    /**
     * Holds the fallback text and the per-byte format string that toHex reads through
     * StringDecoder.decode.
     */
    private static final String ENCODED_STRINGS = "JTAyeA==~~";

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Hex-encodes what ByteProcessor.finish returns, not the raw input. Each byte is masked to
     * 0–255 before formatting, so byte -1 is formatted as 255. A null or empty result, or any
     * Throwable (including one from a null buffer), yields the fallback string.
     */
    public static String toHex(byte[] buffer) {
        String result;
        try {
            ByteProcessor p = new ByteProcessor();
            p.feed(ByteBuffer.wrap(buffer));
            buffer = p.finish();
            if (buffer == null || buffer.length < 1) {
                result = StringDecoder.decode(ENCODED_STRINGS,
                        "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
            } else {
                StringBuilder sb = new StringBuilder();
                for (byte datum : buffer) {
                    sb.append(String.format(StringDecoder.decode(ENCODED_STRINGS,
                            "com/dx/mobile/risk/a/w".length() ^ 0x16).toString(), datum & 0xFF));
                }
                result = sb.toString();
            }
        } catch (Throwable e) {
            result = StringDecoder.decode(ENCODED_STRINGS,
                    "com/dx/mobile/risk/a/w".length() ^ 0x1f).toString();
        }

        return result;

    }

    /**
     * Adds the separator after every element except the last, so join(",", "a", "b", "c") gives
     * "a,b,c". No elements give "", and a null element is appended as "null".
     */
    public static String join(CharSequence separator, CharSequence... sequences) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < sequences.length; i++) {
                // 最后一个元素不加分隔符
                if (i == sequences.length - 1) {
                    sb.append(sequences[i]);
                } else {
                    sb.append(sequences[i]).append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Gives the same result for an Iterable, calling hasNext after each element to decide whether
     * a separator follows.
     */
    public static String join(CharSequence separator, Iterable<? extends CharSequence> sequenceList) {
        StringBuilder sb = new StringBuilder();
        Iterator<? extends CharSequence> it = sequenceList.iterator();
        try {
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(separator);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
