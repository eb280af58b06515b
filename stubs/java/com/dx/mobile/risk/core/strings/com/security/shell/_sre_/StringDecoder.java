/*
 * Stand-in for the runtime of the string-hiding shell, which is outside code. It decodes nothing:
 * it returns the hidden string's token as it stands, from offset up to the next '~'.
 */
package com.dx.mobile.risk.core.strings.com.security.shell._sre_;

public class StringDecoder {
    public static String decode(String encoded, int offset) {
        return encoded.substring(offset, encoded.indexOf('~', offset));
    }
}
