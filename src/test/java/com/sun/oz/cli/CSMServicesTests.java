/*
 * Runs the csmsvc command-line tool as a separate process for each job (help, install, undo,
 * option errors and interrupt) against the server that StandIn.startServer launches from a site
 * description. Each test checks the tool's printed output, its exit code and the audit file.
 * Revisions 01 and 02 of patch 888881 are made once before all tests and removed afterwards. The
 * audit file is saved first and restored at the end, because install and undo write to it. A test
 * that starts a server stores it in the server field, so the after-each hook stops it even when an
 * assertion fails.
 */
package com.sun.oz.cli;

import static com.sun.oz.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.oz.StandIn.Run;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each csmsvc job, run as its users run it, against the stand-in server. */
class CSMServicesTests {
    private static final String PATCH = "888881";
    /**
     * The audit file's bytes from before the tests, or null when none existed, in which case
     * cleanup deletes the file the tests created.
     */
    private static byte[] audit;
    /**
     * Only the most recently started server is stopped after each test; a test that starts several
     * servers stops the earlier ones itself.
     */
    private Process server;

    @BeforeAll
    static void patches() throws Exception {
        makePatches(PATCH);
        audit = saveAudit();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        removePatches(PATCH);
        restoreAudit(audit);
    }

    @AfterEach
    void stopServer() throws Exception {
        stop(server);
    }

    /**
     * Builds csmsvc install arguments with any extra options placed before the standard ones; for
     * example install("59", "-01", "-d", "-f") gives -d -f -i -n 59 -p 888881-01 -s localhost.
     */
    private static String[] install(String session, String revision, String... more) {
        String[] args = { "-i", "-n", session, "-p", PATCH + revision, "-s", "localhost" };
        String[] all = new String[more.length + args.length];
        System.arraycopy(more, 0, all, 0, more.length);
        System.arraycopy(args, 0, all, more.length, args.length);
        return all;
    }

    @Test
    void helpPrintsUsage() throws Exception {
        Run run = csmsvc("-h");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("CSMServices 1.3.8  Mon Sep 19 20:55:14 MDT 2005"), run.toString());
        assertTrue(run.output.contains("usage:\tcsmsvc [-i [-p patch_ID] [-s storadeAgent]] [-h]"), run.toString());
    }

    @Test
    void installUpdatesTheSelectedArrayAndRecordsIt() throws Exception {
        server = startServer(array("inst", 10, 0) + FC_ESM + SATA_ESM + DRIVES);
        // Answers 1 at the array selection prompt and y at the disk drive prompt.
        Run run = csmsvc(install("51", "-02"), "1", "y");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("[1] 127.0.0.10 (127.0.0.10) : CRM_F CRM_F_NVSRAM IOM_F IOM_S DISK_DRIVE"), run.toString());
        assertTrue(run.output.contains("Should the disk drive firmware updates be applied? [Y,N]"), run.toString());
        assertTrue(run.output.contains("... Completed request to update disk drives (ST373453FC DK32EJ72F)."), run.toString());
        assertTrue(run.output.contains("Done updating 127.0.0.10 (127.0.0.10)"), run.toString());
        assertTrue(run.output.contains("Progress: [****************************************] 100% Complete"), run.toString());
        assertFalse(run.output.contains("Notice:"), run.toString());
        // Install is expected to append a line for the array listing the patch revisions it holds,
        // and a line for the session, s51.csm, naming its arrays.
        String records = new String(Files.readAllBytes(AUDIT));
        assertTrue(records.contains("127.0.0.10:" + PATCH + "-01," + PATCH + "-02,\n"), records);
        assertTrue(records.contains("s51.csm:127.0.0.10,\n"), records);

        // A second install of the same revision, given no answers, must find nothing left to do,
        // which shows that the next analysis sees the first run's update.
        run = csmsvc(install("52", "-02"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("All registered 6130 arrays are up to date."), run.toString());
    }

    @Test
    void selectionErrorsExitWithTheirCodes() throws Exception {
        server = startServer(array("sel1", 12, 0) + array("sel2", 14, 0));
        // Each case pairs a selection answer with its expected exit code: a non-number gives 2, an
        // index past the two listed arrays gives 2, a range past them gives 1, and a range with a
        // non-numeric start gives 2. Every case must print the same message and update nothing.
        String[][] cases = { { "x", "2" }, { "3", "2" }, { "1-3", "1" }, { "x-2", "2" } };
        for (String[] c : cases) {
            Run run = csmsvc(install("53", "-02"), c[0]);
            assertEquals(Integer.parseInt(c[1]), run.exitCode, c[0] + ": " + run);
            assertTrue(run.output.contains("Invalid array identifier specified."), run.toString());
            assertFalse(run.output.contains("Updating"), run.toString());
        }
    }

    @Test
    void eachSelectionFormSelectsTheArraysItNames() throws Exception {
        // Each case pairs a selection with the address endings expected to be updated; the empty
        // answer selects none. The extra n is typed only if a second prompt appears; if csmsvc
        // ends first, writing it fails and the answer is dropped.
        String[][] cases = { { "all", "12 14" }, { "1 2", "12 14" }, { "1-2", "12 14" }, { "", "" } };
        for (String[] c : cases) {
            // A fresh server per case keeps one case's updates from leaving the arrays current for
            // the next case.
            server = startServer(array("sel1", 12, 0) + array("sel2", 14, 0));
            Run run = csmsvc(install("54", "-02"), c[0], "n");
            stop(server);
            assertEquals(0, run.exitCode, c[0] + ": " + run);
            for (int n : new int[] { 12, 14 }) {
                // Padding both sides with spaces makes the match whole-number: " 12 " is found in
                // " 12 14 " but not in " 112 ".
                boolean selected = (" " + c[1] + " ").contains(" " + n + " ");
                assertEquals(selected, run.output.contains("Done updating 127.0.0." + n + " "), c[0] + ": " + run);
            }
            if (c[1].isEmpty()) {
                assertTrue(run.output.contains("No 6130 arrays were selected to be upgraded."), run.toString());
            }
        }
    }

    @Test
    void upToDateOrMissingArraysEndTheInstall() throws Exception {
        server = startServer(array("cur", 16, 0));
        // The array already runs revision 01, so installing 01 finds nothing to do and exits 0.
        Run run = csmsvc(install("55", "-01"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("All registered 6130 arrays are up to date."), run.toString());
        stop(server);

        // A site made of only a port line registers no arrays.
        server = startServer("port 7654\n");
        run = csmsvc(install("55", "-01"));
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("No 6130 arrays are registered."), run.toString());
        stop(server);

        // critical=1 gives the array an alarm; the install then exits 3, names the array, and ends
        // before any selection list is printed.
        server = startServer(array("bad", 18, 1));
        run = csmsvc(install("55", "-02"));
        assertEquals(3, run.exitCode, run.toString());
        assertTrue(run.output.contains("127.0.0.18 (127.0.0.18)"), run.toString());
        assertFalse(run.output.contains("The 6130 arrays to be upgraded"), run.toString());
    }

    @Test
    void undoReturnsEachOfTheSessionsArraysOnceToItsFormerPatch() throws Exception {
        // Two healthy arrays and one with an alarm; selecting all updates the healthy two, and the
        // alarmed array gets session records only through the manual append further down.
        server = startServer(array("undo", 20, 0) + array("undo2", 28, 0) + array("hurt", 22, 1));
        Run run = csmsvc(install("56", "-02"), "all");
        assertTrue(run.output.contains("Done updating 127.0.0.28 (127.0.0.28)"), run.toString());

        run = csmsvc("-u", "-n", "56", "-s", "localhost");
        assertEquals(0, run.exitCode, run.toString());
        String records = new String(Files.readAllBytes(AUDIT));
        for (String name : new String[] { "127.0.0.20", "127.0.0.28" }) {
            String downgrading = "Downgrading " + name + " (" + name + ")";
            // When indexOf equals lastIndexOf, the downgrade line appears at most once; the next
            // check rules out its absence.
            assertEquals(run.output.indexOf(downgrading), run.output.lastIndexOf(downgrading), run.toString());
            assertTrue(run.output.contains("Done downgrading " + name + " (" + name + ")"), run.toString());
            // Undo also removes each downgraded array's records from the audit file.
            assertFalse(records.contains(name), records);
        }
        // Only the last progress line is checked, so an earlier line that reached 100% cannot
        // satisfy the assertion.
        assertTrue(run.output.substring(run.output.lastIndexOf("Progress: "))
            .startsWith("Progress: [****************************************] 100% Complete"), run.toString());
        // An install of revision 01 after undo finds nothing to update, which confirms that the
        // downgrade reached 01.
        run = csmsvc(install("57", "-01"));
        assertTrue(run.output.contains("All other registered 6130 arrays are up to date."), run.toString());

        // A session ID with no audit record finds nothing to downgrade and still exits 0.
        run = csmsvc("-u", "-n", "5656", "-s", "localhost");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("None of the 6130 arrays need to be downgraded."), run.toString());

        // Records session 58 by hand for the alarmed array, so undo must refuse it with exit 3 and
        // downgrade nothing.
        Files.write(AUDIT, ("127.0.0.22:" + PATCH + "-01," + PATCH + "-02,\ns58.csm:127.0.0.22,\n").getBytes(),
            java.nio.file.StandardOpenOption.APPEND);
        run = csmsvc("-u", "-n", "58", "-s", "localhost");
        assertEquals(3, run.exitCode, run.toString());
        assertTrue(run.output.contains("127.0.0.22 (127.0.0.22) has Critical/Down alarms."), run.toString());
        assertFalse(run.output.contains("Downgrading"), run.toString());
    }

    @Test
    void undoTellsApartArraysWhoseNamesShareAPrefix() throws Exception {
        server = startServer(array("pre", 3, 0) + array("pre0", 30, 0));
        Run run = csmsvc(install("61", "-02"), "2");
        assertTrue(run.output.contains("Done updating 127.0.0.30 (127.0.0.30)"), run.toString());
        run = csmsvc(install("62", "-02"), "1");
        assertTrue(run.output.contains("Done updating 127.0.0.3 (127.0.0.3)"), run.toString());

        run = csmsvc("-u", "-n", "62", "-s", "localhost");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("Done downgrading 127.0.0.3 (127.0.0.3)"), run.toString());
        String records = new String(Files.readAllBytes(AUDIT));
        assertFalse(records.contains("127.0.0.3:"), records);
        assertTrue(records.contains("127.0.0.30:" + PATCH + "-01," + PATCH + "-02,\n"), records);
        assertTrue(records.contains("s61.csm:127.0.0.30,\n"), records);
    }

    @Test
    void forceUpdatesCurrentArraysAndDebugPrintsItsLines() throws Exception {
        server = startServer(array("force", 24, 0) + DRIVES);
        // -f forces an update of an array already at 01, and -d turns on the debug trace; the list
        // shows only the components this array has, with no ESM entries.
        Run run = csmsvc(install("59", "-01", "-d", "-f"), "1", "y");
        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("[1] 127.0.0.24 (127.0.0.24) : CRM_F CRM_F_NVSRAM DISK_DRIVE"), run.toString());
        assertTrue(run.output.contains("Done updating 127.0.0.24 (127.0.0.24)"), run.toString());
        assertTrue(run.output.contains("Entered installPatches() for -i option."), run.toString());
    }

    @Test
    void optionErrorsPrintTheirMessageAndExit1() throws Exception {
        // Each case gives the text expected in the output, followed by the arguments to pass;
        // every case must exit 1.
        String[][] cases = {
            { "Error: One or more duplicate options were detected.", "-h", "-h" },
            { "Option u may not appear with i, p or h.", "-u", "-i" },
            { "usage:", "-n", "1" },
            { "usage:", "-s", "localhost" },
            { "usage:", "-p", "123456-01" },
            { "Option i requires options n, p and s to be specified.", "-i", "-n", "1", "-p", "123456-01" },
            { "Option u requires options s and n to be specified.", "-u", "-n", "1" },
            { "For input string: \"abc\"", "-i", "-n", "abc", "-p", "123456-01", "-s", "localhost" },
            { "Basecode is incorrect length.", "-i", "-n", "1", "-p", "12345-01", "-s", "localhost" },
            { "Illegal Option -- x", "-x" },
        };
        for (String[] c : cases) {
            // Drops the expected text, leaving only the arguments.
            String[] args = java.util.Arrays.copyOfRange(c, 1, c.length);
            Run run = csmsvc(args);
            assertEquals(1, run.exitCode, String.join(" ", args) + ": " + run);
            assertTrue(run.output.contains(c[0]), String.join(" ", args) + ": " + run);
        }
    }

    @Test
    void anInterruptLetsTheStepFinishAndReleasesTheLock() throws Exception {
        // The array is selected, then SIGINT is sent while the IOM-F step runs. The tool must
        // finish that step, skip CRM-F, exit within three minutes and leave the array unlocked.
        server = startServer(array("intr", 26, 0) + FC_ESM);
        StringBuffer output = new StringBuffer();
        Process process = start(output, install("60", "-02"));
        waitFor(output, "> ", process);
        process.getOutputStream().write("1\n".getBytes());
        process.getOutputStream().flush();
        waitFor(output, "... Servicing request to update IOM-F", process);
        // kill -INT sends SIGINT, as an interactive interrupt would; Process.destroy would send
        // SIGTERM instead.
        new ProcessBuilder("kill", "-INT", String.valueOf(process.pid())).start().waitFor();
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), output.toString());
        // Gives the daemon reader thread time to copy the last of the output after the process
        // ends.
        Thread.sleep(200);
        String out = output.toString();
        assertTrue(out.contains("Wait for update of IOM-F to complete ..."), out);
        assertTrue(out.contains("... Completed request to update IOM-F"), out);
        assertFalse(out.contains("Servicing request to update CRM-F"), out);
        // Asks the server directly whether the array with key intr is still locked.
        assertFalse(new StadeServer().isLocked("intr"), out);
    }
}
