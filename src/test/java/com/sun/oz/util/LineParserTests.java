/*
 * Checks LineParser's substring helpers. They cut a line before, after or between marker strings,
 * or pick a field delimited by the separator, counting from either end. A missing marker or field
 * surfaces as StringIndexOutOfBoundsException rather than an empty result.
 */
package com.sun.oz.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LineParserTests {

    @Test
    void tokensAroundAnotherTokenAreFound() {
        LineParser lp = new LineParser();
        assertEquals("02", lp.getTokenSuffix("Patch: 123456-02 Obsoletes: Packages: x", "Patch: 123456-"));
        assertEquals("123456", lp.getTokenPrefix("123456-02", "-"));
        // A marker at the very end gives an empty suffix. An empty end marker makes
        // getTokenBetween run to the end of the line.
        assertEquals("", lp.getTokenSuffix("Patch: 123456-", "Patch: 123456-"));
        assertEquals("a,b,", lp.getTokenBetween("s7.csm:a,b,", "s7.csm:", ""));
        assertEquals("value", lp.getTokenBetween("x = value;", "=", ";"));
        // hasToken matches any substring, not only whole entries.
        assertTrue(lp.hasToken("A:112-34,", "12-3"));

        lp.setSeparator(" ");
        // The marker itself is left out on both sides: around B the parts are "arr:A," and ",C,".
        assertEquals("arr:A,", lp.getTokenPrefix("arr:A,B,C,", "B"));
        assertEquals(",C,", lp.getTokenSuffix("arr:A,B,C,", "B"));
        lp.setSeparator(",");
        // Fields count from 0, and a trailing comma adds no empty field, so index 1 from the right
        // is 123456-01.
        assertEquals("123456-01", lp.getTokenNumberFromRight("123456-01,123456-02,", 1));
        assertEquals("b", lp.getTokenNumberFromLeft("a,b,c", 1));
    }

    @Test
    void missingTokensThrow() {
        LineParser lp = new LineParser();
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenSuffix("Patch: 1-01", "Patch: 2-"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenPrefix("abc", "x"));
        // getTokenPrefix throws when the marker is the whole line, where getTokenSuffix returns
        // "".
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenPrefix("abc", "abc"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenBetween("a=b", "#", ""));
        // An end marker that never follows the start marker also throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenBetween("a=b", "=", ";"));
        lp.setSeparator(",");
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenNumberFromRight("123456-02,", 1));
        assertThrows(StringIndexOutOfBoundsException.class, () -> lp.getTokenNumberFromLeft("a,b", 2));
    }
}
