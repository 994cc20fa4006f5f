/*
 * Checks which registered arrays StadeServer reports and how csmsvc treats alarms and locks. Every
 * test uses one server, started before all tests, with six arrays: two plain ones, one with a
 * critical alarm, one on an older controller release, one whose host is elsewhere and one of type
 * 6920. Revisions of patch 888883 are made before the server starts and removed after it stops.
 */
package com.sun.oz.cli;

import static com.sun.oz.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.netstorage.fm.storade.service.device.DeviceProperties;
import com.sun.oz.StandIn.Run;

import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The registered arrays, their alarms and locks, as csmsvc gets them from the stand-in server. */
class StadeServerTests {
    private static final String PATCH = "888883";
    private static Process server;

    @BeforeAll
    static void start() throws Exception {
        makePatches(PATCH);
        // The controller version of lk is lowered so that revision 01 still has work for it, which
        // makes lk the only array offered for selection.
        server = startServer(array("ok1", 50, 0) + array("ok2", 52, 0) + array("sick", 54, 1)
            + array("lk", 56, 0).replace("06.12.09.10", "06.00.00.00")
            + "array key=far name=127.0.0.58 ip=127.0.0.58 alt=127.0.0.59 password=p label=far wwn=1 down=0 critical=0 host=elsewhere\n"
            + "array key=other name=127.0.0.60 ip=127.0.0.60 alt=127.0.0.61 password=p label=o wwn=2 down=0 critical=0 type=6920\n");
    }

    @AfterAll
    static void stopAll() throws Exception {
        stop(server);
        removePatches(PATCH);
    }

    @Test
    void theLocalArraysAreListedAndTheCriticalOneIsOnlyWarnedOf() throws Exception {
        TreeSet<String> keys = new TreeSet<String>();
        // Keys are collected into a TreeSet so the comparison ignores list order; far and other
        // are expected to be left out.
        for (Enumeration e = new StadeServer().getOzArrayList(); e.hasMoreElements(); ) {
            keys.add(((DeviceProperties) e.nextElement()).getKey());
        }
        assertEquals("[lk, ok1, ok2, sick]", keys.toString());

        // The empty answer selects nothing; the checks are on what is printed up to the prompt.
        Run run = csmsvc(new String[] { "-i", "-n", "61", "-p", PATCH + "-01", "-s", "localhost" }, "");
        assertTrue(run.output.contains("Warning: The following 6130 arrays have Critical/Down alarms.\n"), run.toString());
        // The alarmed array appears only in the warning list, not as a selectable entry, and the
        // current array ok1 is not offered either.
        assertTrue(run.output.contains("\n     127.0.0.54 (127.0.0.54)\n"), run.toString());
        assertTrue(run.output.contains("[1] 127.0.0.56 (127.0.0.56) : CRM_F "), run.toString());
        assertFalse(run.output.contains("127.0.0.50 (127.0.0.50) :"), run.toString());
        assertFalse(run.output.contains("127.0.0.54 (127.0.0.54) :"), run.toString());
    }

    @Test
    void anArrayLockedByAnotherOwnerIsNotAnalyzed() throws Exception {
        StadeServer stade = new StadeServer();
        // Locks lk under another owner; the finally block releases it with the same owner, so a
        // failed assertion still leaves the array free.
        stade.lock("lk", "another.Tool", "test", "127.0.0.1", "someone", 5, 0);
        try {
            Run run = csmsvc("-i", "-n", "62", "-p", PATCH + "-01", "-s", "localhost");
            assertTrue(run.output.contains("Error: Unable to lock array for analysis."), run.toString());
            // With lk not analyzed, the remaining arrays are current, so the up-to-date message is
            // printed yet the exit code is still 3.
            assertTrue(run.output.contains("All other registered 6130 arrays are up to date."), run.toString());
            assertEquals(3, run.exitCode, run.toString());
        } finally {
            stade.unlock("lk", "another.Tool", "someone");
        }
    }

    @Test
    void anAddressWithoutAServerIsReported() throws Exception {
        Run run = csmsvc("-i", "-n", "63", "-p", PATCH + "-01", "-s", "127.0.0.9");
        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.output.contains("Unable to find a Storage A.D.E. server at: /127.0.0.9"), run.toString());
    }
}
