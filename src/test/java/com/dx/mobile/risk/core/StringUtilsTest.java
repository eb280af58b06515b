/*
 * Pins down StringUtils.join for arrays and for iterables, and StringUtils.toHex for bytes,
 * including their empty and null inputs.
 */
package com.dx.mobile.risk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class StringUtilsTest {
    @Test
    public void joinPutsTheSeparatorBetweenItemsOnly() {
        // Three items give two separators, and no items give an empty string.
        assertEquals("a,b,c", StringUtils.join(",", "a", "b", "c"));
        assertEquals("", StringUtils.join(","));
        assertEquals("", StringUtils.join(",", (CharSequence[]) null));
        assertEquals("a,b", StringUtils.join(",", Arrays.asList("a", "b")));
        assertEquals("", StringUtils.join(",", Collections.<String>emptyList()));
        // A null array joins to an empty string, but a null Iterable throws NullPointerException.
        assertThrows(NullPointerException.class, () -> StringUtils.join(",", (Iterable<String>) null));
    }

    @Test
    public void toHexFormatsEachByteAndGivesTheEmptyResultForNoBytes() {
        // The format and the empty result are hidden strings, so they stay the stand-in's tokens.
        assertEquals("JTAyeA==JTAyeA==JTAyeA==", StringUtils.toHex(new byte[]{0, -1, 16}));
        assertEquals("", StringUtils.toHex(new byte[0]));
        // A null array gives the same result as an empty one.
        assertEquals("", StringUtils.toHex(null));
    }
}
