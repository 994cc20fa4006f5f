/*
 * Checks PatchID construction and equality. A well-formed ID, with or without a leading T, is
 * built and read back as given. Equal IDs match, also inside a hash set. Each malformed ID raises
 * MalformedPatchException with the exact message for its flaw.
 */
package com.sun.oz.patch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PatchIDTests {

    @Test
    void wellFormedIdsAreAcceptedAndCompared() throws Exception {
        PatchID id = new PatchID("109118-03");
        assertEquals("T109118-123", new PatchID("T109118-123").getPatchID());
        assertTrue(id.equals(new PatchID("109118-03")));
        assertFalse(id.equals(new PatchID("109118-04")));
        // Set.of finding a fresh but equal ID shows that equals and hashCode agree.
        assertTrue(java.util.Set.of(id).contains(new PatchID("109118-03")));
    }

    @Test
    void malformedIdsAreRejectedWithTheirReason() {
        // Each row pairs an input with its expected message: a dash at either end, a doubled dash,
        // no dash, a five-digit base, a seven-digit base, and a one-digit version.
        String[][] cases = {
            { "-109118-03", "Invalid patch ID (leading '-') \"-109118-03\"" },
            { "109118-03-", "Invalid patch ID (trailing '-') \"109118-03-\"" },
            { "109118--03", "Invalid patch ID (contains '--') \"109118--03\"" },
            { "109118", "Invalid patch ID \"109118\"" },
            { "10911-03", "Basecode is incorrect length." },
            { "1091180-03", "Invalid patch ID \"1091180-03\", unknown patch type detected" },
            { "109118-3", "Version is incorrect length." },
        };
        for (String[] c : cases) {
            // The input is passed as the assertion message, so a failure names the row.
            assertEquals(c[1], assertThrows(MalformedPatchException.class, () -> new PatchID(c[0])).getMessage(), c[0]);
        }
    }
}
