/*
 * Checks how Baseline looks up version strings, image paths and drive directories under a patch
 * directory, in two ways: through the printed output of the BaselineTest program, and by calling a
 * Baseline directly. The first test builds the fixed tree that BaselineTest reads and captures its
 * standard output and error with StandIn.printed. The second builds a tree under a JUnit temporary
 * directory and passes that directory as the base. In both tests the file helper creates every
 * file before any lookup runs.
 */
package com.sun.oz.baseline;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.oz.StandIn;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaselineTests {

    /**
     * Creates any missing parent directories first, so a nested path such as CRM-F/baseline.txt
     * can be written in one call.
     */
    private static void file(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes());
    }

    @Test
    void baselineTestPrintsTheTreesValues() throws Exception {
        // BaselineTest reads this fixed tree; make it for the run and remove what was made.
        Path top = Paths.get("/home/devuser");
        // If the top directory already exists, only its CSM_services subtree is made and later
        // deleted; otherwise the whole top directory is, so cleanup removes only what this test
        // created.
        Path made = Files.exists(top) ? top.resolve("CSM_services") : top;
        Path dir = Paths.get("/home/devuser/CSM_services/firmware/999999-01-image");
        // Refuses to run over an existing tree, because the finally block deletes made
        // recursively.
        assertFalse(Files.exists(made), made + " is in the way");
        try {
            // Two lines are written, but the expected output below carries only the first line's
            // value.
            file(dir.resolve("CRM-F/baseline.txt"), " 06.16.18.03 \n06.00.00.00\n");
            file(dir.resolve("CRM-F/image.fw"), "firmware");
            file(dir.resolve("CRM-F-NVSRAM/baseline.txt"), "N2882-616843-503\n");
            file(dir.resolve("DISK/ST373453FC/baseline.txt"), "0006\n");
            file(dir.resolve("DISK/ST373453FC/image.fw"), "0006\n");
            // A plain file beside the drive directory; the expected listing names only ST373453FC,
            // so files are not reported as drives.
            file(dir.resolve("DISK/README"), "not a drive\n");

            // BaselineTest.main runs in this JVM with both streams redirected, so missing files
            // appear as printed ERROR lines instead of failing the test.
            String printed = StandIn.printed(() -> BaselineTest.main(new String[0]));
            assertTrue(printed.contains("getVersion(\"CRM-F\") returns: 06.16.18.03\n"), printed);
            assertTrue(printed.contains("getImage(\"CRM-F\") returns: " + dir + "/CRM-F/image.fw\n"), printed);
            assertTrue(printed.contains("getVersion(\"CRM-F-NVSRAM\") returns: N2882-616843-503\n"), printed);
            // No image.fw is made for CRM-F-NVSRAM and no IOM-F directory exists at all, so these
            // lookups are expected to print errors while the program still goes on to the DISK
            // entries.
            assertTrue(printed.contains("ERROR: Cannot find file:" + dir + "/CRM-F-NVSRAM/image.fw"), printed);
            assertTrue(printed.contains("ERROR: Cannot find file:" + dir + "/IOM-F/baseline.txt"), printed);
            assertTrue(printed.contains("getDirectoryList(\"DISK\") returns: ST373453FC\n"), printed);
            // The two drive calls print with no separator between them, so their output is matched
            // as one run of text.
            assertTrue(printed.contains("getVersion(\"ST373453FC\") returns:0006getImage(\"ST373453FC\") returns:"
                + dir + "/DISK/ST373453FC/image.fw"), printed);
        } finally {
            StandIn.delete(made);
        }
    }

    @Test
    void filesAreFoundUnderTheBasedirAndMissingOnesThrow(@TempDir Path base) throws Exception {
        // The base directory is passed explicitly, and the patch ID names the subdirectory under
        // it that holds the component trees.
        Baseline baseline = new Baseline("123456-02", base.toString());
        Path patch = base.resolve("123456-02");
        // Surrounding whitespace and a second line let the assertion below show that getVersion
        // returns the first line trimmed, here "9632".
        file(patch.resolve("IOM-F/baseline.txt"), "  9632\t\nignored\n");
        file(patch.resolve("IOM-F/esm96_9632.fw"), "image");
        // A relative link makes getImage and getCanonicalPath differ: getImage keeps the image.fw
        // name, while getCanonicalPath resolves to the linked file's real path.
        Files.createSymbolicLink(patch.resolve("IOM-F/image.fw"), Paths.get("esm96_9632.fw"));
        file(patch.resolve("DISK/ST373453FC/image.fw"), "0006\n");
        file(patch.resolve("DISK/notes.txt"), "a file, not a drive\n");

        assertEquals("9632", baseline.getVersion("IOM-F"));
        assertEquals(patch + "/IOM-F/image.fw", baseline.getImage("IOM-F"));
        // toRealPath is applied to the expected side as well, because the temporary directory may
        // itself sit behind a symbolic link.
        assertEquals(patch.toRealPath() + "/IOM-F/esm96_9632.fw", baseline.getCanonicalPath("IOM-F"));
        assertArrayEquals(new String[] { "ST373453FC" }, baseline.getDirectoryList("DISK"));
        // A component with no directory yields null rather than an exception, unlike the three
        // lookups below.
        assertNull(baseline.getDirectoryList("IOM-S"));

        assertThrows(FileNotFoundException.class, () -> baseline.getVersion("CRM-F"));
        assertThrows(FileNotFoundException.class, () -> baseline.getImage("CRM-F"));
        // DISK has no image.fw of its own, only one per drive, so asking for its canonical path
        // throws too.
        assertThrows(FileNotFoundException.class, () -> baseline.getCanonicalPath("DISK"));
    }
}
