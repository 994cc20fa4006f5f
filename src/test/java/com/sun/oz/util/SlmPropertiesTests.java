/*
 * Checks SlmProperties, a process-wide single instance over a key=value configuration file. The
 * first getInstance loads the named file, and later calls return the same object whatever name
 * they pass. update rewrites the file on disk, and lock writes a sibling .lock file. A missing
 * file, or one without slm.installdir.oz, fails with an Error.
 */
package com.sun.oz.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.oz.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlmPropertiesTests {

    @AfterEach
    void free() {
        // Drops the shared instance after each test; otherwise the next test's getInstance would
        // return it and ignore its own file name.
        SlmProperties.freeInstance();
    }

    @Test
    void aConfigurationFileIsReadUpdatedLockedAndDumped(@TempDir Path dir) throws Exception {
        Path conf = dir.resolve("slm.conf");
        Files.write(conf, "slm.installdir.oz=/opt/oz\nslm.locale=C\n# note\nkeep=1\n".getBytes());
        SlmProperties props = SlmProperties.getInstance(conf.toString());
        assertSame(props, SlmProperties.getInstance("ignored"));
        assertEquals("/opt/oz", props.getProperty("slm.installdir.oz"));
        assertEquals("dflt", props.getProperty("missing", "dflt"));

        // update changes a line in place or appends a new one, keeping comments and order, but the
        // loaded value stays "C".
        props.update("slm.locale", "en_US");
        props.update("added", "yes");
        assertEquals("slm.installdir.oz=/opt/oz\nslm.locale=en_US\n# note\nkeep=1\nadded=yes\n",
            new String(Files.readAllBytes(conf)));
        assertEquals("C", props.getProperty("slm.locale"));

        // The lock file holds the given text. A second lock fails while that file exists.
        props.lock("first");
        assertEquals("first\n", new String(Files.readAllBytes(dir.resolve("slm.conf.lock"))));
        assertEquals("SLM is in use by another process.",
            assertThrows(Exception.class, () -> props.lock("second")).getMessage());
        Files.delete(dir.resolve("slm.conf.lock"));

        String printed = StandIn.printed(props::dump);
        // Each dumped property is prefixed with a bracketed number and the class name.
        assertTrue(printed.contains("[7] com.sun.oz.util.SlmProperties: slm.installdir.oz = /opt/oz\n"), printed);
    }

    @Test
    void anEmptyNameReadsTheBundledProperties() {
        // An empty name loads the properties bundled with the program instead of a file.
        SlmProperties props = SlmProperties.getInstance("");
        assertEquals("/opt/csmsvc", props.getProperty("slm.installdir.oz"));
        assertEquals("C", props.getProperty("slm.locale"));
    }

    @Test
    void aMissingOrIncompleteFileIsAnError(@TempDir Path dir) throws Exception {
        Error missing = assertThrows(Error.class, () -> SlmProperties.getInstance(dir.resolve("none.conf").toString()));
        assertTrue(missing.getMessage().contains("Unable to locate " + dir.resolve("none.conf")), missing.getMessage());
        // Freed before the next load, so the second file is read whatever the failed call left
        // behind.
        SlmProperties.freeInstance();

        Path conf = dir.resolve("slm.conf");
        // A file that parses but lacks slm.installdir.oz is refused.
        Files.write(conf, "slm.locale=C\n".getBytes());
        Error corrupt = assertThrows(Error.class, () -> SlmProperties.getInstance(conf.toString()));
        assertTrue(corrupt.getMessage().contains("The \"slm.installdir.oz\" property is undefined."), corrupt.getMessage());
    }
}
