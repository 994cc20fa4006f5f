/*
 * Checks how AuditRecord and CSMRecord rewrite an audit file. Each edit reads a master file and
 * writes its result into a separate copy, which the helper returns as text. AuditRecord edits
 * lines of the form sN.csm:list, keyed by session number. CSMRecord cuts the patch list of an
 * array line. A missing master leaves the copy empty for both.
 */
package com.sun.oz.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The audit file rules that install and undo rest on: each record writes its lines into the copy. */
class AuditRecordTests {

    /**
     * Writes the master and replaces the copy with an empty file, so a previous case's output
     * cannot leak in. It then runs the edit with both paths and returns what the copy holds.
     */
    private static String copyAfter(Path dir, String master, java.util.function.BiConsumer<String, String> edit) throws Exception {
        Path masterFile = dir.resolve("master");
        Path copy = dir.resolve("copy");
        Files.write(masterFile, master.getBytes());
        Files.deleteIfExists(copy);
        Files.createFile(copy);
        edit.accept(masterFile.toString(), copy.toString());
        return new String(Files.readAllBytes(copy));
    }

    @Test
    void sessionLinesGainAndLoseArrays(@TempDir Path dir) throws Exception {
        // The array line here is never written to the copy by AuditRecord; only session lines come
        // through.
        String master = "arr1:123456-01,123456-02,\ns1.csm:arr1,\ns2.csm:arr3,\n";
        assertEquals("s1.csm:arr1,arr2,\ns2.csm:arr3,\n",
            copyAfter(dir, master, new AuditRecord("1", "arr2")::addEntry));
        // Session 3 has no line yet, so adding creates s3.csm:arr2, at the end.
        assertEquals("s1.csm:arr1,\ns2.csm:arr3,\ns3.csm:arr2,\n",
            copyAfter(dir, master, new AuditRecord("3", "arr2")::addEntry));
        // Removing the only entry of s2 drops that whole line.
        assertEquals("s1.csm:arr1,\n",
            copyAfter(dir, master, new AuditRecord("2", "arr3")::deleteEntry));
        // Entries on both sides of the removed one stay, each with its comma.
        assertEquals("s1.csm:a,c,\n",
            copyAfter(dir, "s1.csm:a,b,c,\n", new AuditRecord("1", "b")::deleteEntry));
        // arr1 is removed as a whole entry, not as the prefix of arr10.
        assertEquals("s1.csm:arr10,\n",
            copyAfter(dir, "s1.csm:arr10,arr1,\n", new AuditRecord("1", "arr1")::deleteEntry));
        // A second, long s4 line follows a short one; b is added to the first s4 line, and the
        // long line is copied unchanged.
        String full = "s4.csm:" + "x".repeat(247) + ",\n";
        assertEquals("s4.csm:a,b,\n" + full,
            copyAfter(dir, "s4.csm:a,\n" + full, new AuditRecord("4", "b")::addEntry));
    }

    @Test
    void aMissingMasterFileChangesNothing(@TempDir Path dir) throws Exception {
        String missing = dir.resolve("none").toString();
        // Both CSMRecord edits return false, and no record writes anything when the master is
        // missing.
        assertEquals("", copyAfter(dir, "", (m, c) -> {
            assertFalse(new CSMRecord("arr", "A-02").addEntry(missing, c));
            assertFalse(new CSMRecord("arr", "A-02").deleteEntry(missing, c));
            new AuditRecord("1", "arr").addEntry(missing, c);
            new AuditRecord("1", "arr").deleteEntry(missing, c);
        }));
    }

    @Test
    void arrayLinesAreCutAtTheUndonePatch(@TempDir Path dir) throws Exception {
        String master = "arr:A-01,A-02,A-03,\nother:A-01,A-02,\ns1.csm:arr,\n";
        assertEquals("arr:A-01,A-02,\nother:A-01,A-02,\n",
            copyAfter(dir, master, (m, c) -> assertTrue(new CSMRecord("arr", "A-02").deleteEntry(m, c))));
        assertEquals("other:A-01,A-02,\n",
            copyAfter(dir, master, (m, c) -> assertTrue(new CSMRecord("arr", "A-01").deleteEntry(m, c))));
        assertEquals("arr:A-01,A-02,A-03,\nother:A-01,A-02,\n",
            copyAfter(dir, master, (m, c) -> assertFalse(new CSMRecord("arr", "A-03").deleteEntry(m, c))));
    }
}
