/*
 * Drives CSMArray directly. Arrays are looked up by key through StadeServer, wrapped with a
 * Baseline for revision 02 of patch 888882, then analyzed, updated and shown, with their printed
 * output captured by StandIn.printed. analyze runs before the is_..._UpdateRequired checks and
 * before update. Two arrays are served: nvsram, which is current except for its NVSRAM, and pass,
 * which is at revision 01 and is used with a wrong password.
 */
package com.sun.oz.devices;

import static com.sun.oz.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.netstorage.fm.storade.service.device.DeviceProperties;
import com.sun.oz.baseline.Baseline;
import com.sun.oz.cli.StadeServer;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Analysis and update through CSMArray, against the stand-in arrays. */
class CSMArrayTests {
    private static final String PATCH = "888882";
    private static Process server;

    /** An array whose controllers already run revision 02. */
    private static String current(String key, int n) {
        // Replaces the controller app and NVSRAM versions in the site line with the values the
        // tests expect after revision 02.
        return array(key, n, 0).replace("06.12.09.10", "06.16.18.03").replace("N2882-612843-001", "N2882-616843-503");
    }

    @BeforeAll
    static void start() throws Exception {
        makePatches(PATCH);
        // Reverting only the NVSRAM value leaves it as the one component of nvsram that differs
        // from the baseline.
        server = startServer(current("nvsram", 38).replace("nvsram=N2882-616843-503", "nvsram=N2882-612843-001")
            + array("pass", 40, 0));
    }

    @AfterAll
    static void stopAll() throws Exception {
        stop(server);
        removePatches(PATCH);
    }

    /**
     * Finds the array by key and fails the test if none is registered. When a password is given,
     * it builds a new DeviceProperties holding only the key, both addresses and that password, so
     * the update authenticates with it instead of the registered one.
     */
    private static CSMArray csmArray(String key, String password) throws Exception {
        StadeServer stade = new StadeServer();
        for (Enumeration e = stade.getOzArrayList(); e.hasMoreElements(); ) {
            DeviceProperties dp = (DeviceProperties) e.nextElement();
            if (dp.getKey().equals(key)) {
                if (password != null) {
                    Map<String, String> fields = new HashMap<String, String>();
                    fields.put("key", key);
                    fields.put("ip", dp.getIPNumber());
                    fields.put("alt", dp.getAlternateIPNumber());
                    fields.put("password", password);
                    dp = new DeviceProperties(fields);
                }
                // Each call returns a new CSMArray, so results from an earlier analyze do not
                // carry over.
                return new CSMArray(dp, stade, new Baseline(PATCH + "-02"));
            }
        }
        throw new AssertionError("no array " + key);
    }

    @Test
    void nvsramAloneIsUpdated() throws Exception {
        CSMArray array = csmArray("nvsram", null);
        array.analyze();
        assertFalse(array.is_CRM_F_UpdateRequired() || array.is_IOM_F_UpdateRequired() || array.is_IOM_S_UpdateRequired()
            || array.isDiskDriveUpdateRequired());
        assertTrue(array.is_CRM_F_NVSRAMUpdateRequired());
        // No Notice line is expected when the NVSRAM is the only component written.
        String out = printed(array::update);
        assertFalse(out.contains("Notice:"), out);
        assertTrue(out.contains("... Completed request to update CRM-F-NVSRAM"), out);

        // A new object re-reads the array to confirm that the new NVSRAM version took effect.
        CSMArray again = csmArray("nvsram", null);
        again.analyze();
        assertFalse(again.anyDevicesToBeUpdated());
        // show prints only "not connected" until connect is called; the connection is closed again
        // right after the second show.
        assertEquals("not connected\n", printed(again::show));
        again.connect();
        out = printed(again::show);
        again.disconnect();
        assertTrue(out.contains("  appv: 06:10:12:03\n"), out);
        assertTrue(out.contains("nvsram: N2882-616843-503\n"), out);
        assertTrue(out.contains("ulabel: nvsram\n"), out);
    }

    @Test
    void aWrongPasswordFailsTheUpdate() throws Exception {
        CSMArray array = csmArray("pass", "wrong");
        array.analyze();
        String[] message = new String[1];
        // The exception message is captured inside the printed step, so both the printed
        // return-code line and the thrown message can be checked.
        String out = printed(() -> message[0] = assertThrows(CSMArrayException.class, array::update).getMessage());
        assertTrue(out.contains("Return code 30 : \"Authentication failed - incorrect password\""), out);
        assertTrue(message[0].contains("Error detected while staging controller firmware."), message[0]);
    }
}
