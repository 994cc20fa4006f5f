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

/** Analysis and update of each component kind through CSMArray, against the stand-in arrays. */
class CSMArrayTests {
    private static final String PATCH = "888882";
    private static Process server;

    /** An array whose controllers already run revision 02. */
    private static String current(String key, int n) {
        return array(key, n, 0).replace("06.12.09.10", "06.16.18.03").replace("N2882-612843-001", "N2882-616843-503");
    }

    @BeforeAll
    static void start() throws Exception {
        makePatches(PATCH);
        server = startServer(current("iomf", 30) + FC_ESM + current("ioms", 32) + SATA_ESM + current("disk", 34) + DRIVES
            + array("crmf", 36, 0) + current("nvsram", 38).replace("nvsram=N2882-616843-503", "nvsram=N2882-612843-001")
            + array("pass", 40, 0));
    }

    @AfterAll
    static void stopAll() throws Exception {
        stop(server);
        removePatches(PATCH);
    }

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
                return new CSMArray(dp, stade, new Baseline(PATCH + "-02"));
            }
        }
        throw new AssertionError("no array " + key);
    }

    /** Analyzes, updates and analyzes again an array whose only outdated component is the one kind names. */
    private static String updateOnly(String key, String kind) throws Exception {
        CSMArray array = csmArray(key, null);
        array.analyze();
        assertEquals(kind.equals("CRM-F"), array.is_CRM_F_UpdateRequired(), kind);
        assertEquals(kind.equals("CRM-F") || kind.equals("NVSRAM"), array.is_CRM_F_NVSRAMUpdateRequired(), kind);
        assertEquals(kind.equals("IOM-F"), array.is_IOM_F_UpdateRequired(), kind);
        assertEquals(kind.equals("IOM-S"), array.is_IOM_S_UpdateRequired(), kind);
        assertEquals(kind.equals("DISK"), array.isDiskDriveUpdateRequired(), kind);
        array.setUpdateDiskDrives(true);
        String out = printed(array::update);
        assertFalse(out.contains("Notice:"), out);

        CSMArray again = csmArray(key, null);
        again.analyze();
        assertFalse(again.anyDevicesToBeUpdated() || again.isDiskDriveUpdateRequired(), key);
        return out;
    }

    @Test
    void fcIoModulesAreUpdated() throws Exception {
        assertTrue(updateOnly("iomf", "IOM-F").contains("... ... Completed update IOM-F 1.1"));
    }

    @Test
    void sataIoModulesAreUpdated() throws Exception {
        assertTrue(updateOnly("ioms", "IOM-S").contains("... ... Completed update IOM-S 2.1"));
    }

    @Test
    void diskDrivesAreUpdated() throws Exception {
        assertTrue(updateOnly("disk", "DISK").contains("... Completed request to update disk drives"));
    }

    @Test
    void controllerFirmwareIsUpdatedWithItsNvsram() throws Exception {
        String out = updateOnly("crmf", "CRM-F");
        assertTrue(out.contains("... Completed request to update CRM-F and CRM-F-NVSRAM"), out);

        CSMArray array = csmArray("crmf", null);
        array.connect();
        out = printed(array::show);
        array.disconnect();
        assertTrue(out.contains("  appv: 06:10:12:03\n"), out);
        assertTrue(out.contains("nvsram: N2882-616843-503\n"), out);
        assertTrue(out.contains("ulabel: crmf\n"), out);
    }

    @Test
    void nvsramAloneIsUpdated() throws Exception {
        String out = updateOnly("nvsram", "NVSRAM");
        assertTrue(out.contains("... Completed request to update CRM-F-NVSRAM"), out);
    }

    @Test
    void aWrongPasswordFailsTheUpdate() throws Exception {
        CSMArray array = csmArray("pass", "wrong");
        array.analyze();
        String[] message = new String[1];
        String out = printed(() -> message[0] = assertThrows(CSMArrayException.class, array::update).getMessage());
        assertTrue(out.contains("Return code 30 : \"Authentication failed - incorrect password\""), out);
        assertTrue(message[0].contains("Error detected while staging controller firmware."), message[0]);
    }
}
