/*
 * Compares the firmware versions a connected storage array reports against the versions in the
 * array's baseline, and collects the controllers, NVSRAM, ESM cards and disk drives that qualify
 * for update. Each public method opens its own connection with csmArray.connect() and reads the
 * object graph, or the SA data for NVSRAM. It then filters the devices by product ID, status and
 * version mismatch (or force mode) and wraps the matches in hardware-component objects. The only
 * shared state is the array and its baseline, set by the constructor, so the methods can be called
 * in any order. Each method disconnects in its finally block once a connection was obtained, and
 * turns any failure into a CSMArrayException.
 */
package com.sun.oz.analyzers;

import com.sun.oz.baseline.Baseline;
import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayDisconnectException;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.devices.CsmDiskDriveHardwareComponent;
import com.sun.oz.devices.Csm_CRM_F_HardwareComponent;
import com.sun.oz.devices.Csm_CRM_F_NVSRAM;
import com.sun.oz.devices.Csm_IOM_F_HardwareComponent;
import com.sun.oz.devices.Csm_IOM_S_HardwareComponent;
import com.sun.oz.util.SYMbolClient;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.Controller;
import devmgr.versioned.symbol.Drive;
import devmgr.versioned.symbol.Esm;
import devmgr.versioned.symbol.Location;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.SYMbolAPIClientV1;
import devmgr.versioned.symbol.Tray;

import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Holds one array and its baseline; none of the analyze methods writes to these fields, so
 * repeated calls see the same baseline object unless the array itself changes what it returns.
 */
public class CSMAnalyzer {
    private boolean debug = true;

    /**
     * Cached once in the constructor and used by the IOM and disk methods, while the two CRM-F
     * methods call csmArray.getBaseLine() again on each use.
     */
    private Baseline baseline = null;
    private CSMArray csmArray = null;

    /**
     * Product IDs are trimmed and then compared for exact equality, so a device whose ID differs
     * in any character is reported as not qualifying instead of being analyzed.
     */
    private static final String SUPPORTED_CONTROLLER_PRODUCT_ID = "CSM100_R_FC";
    /**
     * The two FC ESM IDs select cards for analyze_IOM_F; analyze_IOM_S accepts only the SA_I ID.
     */
    private static final String SUPPORTED_ESM_FC_SBOD_PRODUCT_ID = "CSM100_E_FC_S";
    private static final String SUPPORTED_ESM_FC_JBOD_PRODUCT_ID = "CSM100_E_FC_J";
    private static final String SUPPORTED_ESM_SA_DSATA_PRODUCT_ID = "CSM100_E_SA_D";
    private static final String SUPPORTED_ESM_SA_ISATA_PRODUCT_ID = "CSM100_E_SA_I";

    /**
     * The array must be non-null, because getBaseLine() is called on it immediately.
     */
    public CSMAnalyzer(CSMArray array) {
        this.csmArray = array;
        this.baseline = array.getBaseLine();
    }

    /**
     * Returns every supported controller whose application version differs from the baseline CRM-F
     * version, or every supported controller in force mode; returns null when none qualify.
     */
    public Csm_CRM_F_HardwareComponent[] analyze_CRM_F() throws CSMArrayException {
        Vector components = new Vector();
        ObjectBundle objectBundle = null;
        Controller controller = null;
        SYMbolAPIClientV1 clientV1 = null;
        try {
            // The baseline lookup runs before connect, so if it fails, clientV1 is still null and
            // the finally block does not try to disconnect.
            String controllerVersion = this.csmArray.getBaseLine().getVersion("CRM-F");
            clientV1 = this.csmArray.connect();
            objectBundle = SYMbolClient.getObjectGraph(this.csmArray, clientV1);
            Controller[] controllerArray = objectBundle.getController();
            for (int i = 0; i < controllerArray.length; ++i) {
                controller = controllerArray[i];
                Location loc = controller.getPhysicalLocation();
                Tray tray = Utility.findTray(objectBundle, loc.getTrayRef());
                // This default is always replaced below; with tray ID 0 and slot 1 the label
                // becomes "Controller.0.1", and with no matching tray it becomes "Controller.T.1".
                String traySlot = "Controller.T.S.";

                if (tray != null) {
                    traySlot = new String("Controller.");
                    traySlot = traySlot + tray.getTrayId() + "." + loc.getSlot();
                } else {
                    traySlot = new String("Controller.T.");
                    traySlot += (loc.getSlot());
                }
                // The version test comes before the product test and uses compareTo != 0, so any
                // textual difference qualifies, whether the controller is older or newer; the
                // baseline string is not trimmed here, unlike the product ID.
                if (controllerVersion.compareTo(controller.getAppVersion()) != 0 || Utility.inForceMode() == true) {
                    if (controller.getProductID().trim().compareTo(SUPPORTED_CONTROLLER_PRODUCT_ID) == 0) {
                        Utility.print_debug("Analyzing product type controller: " + controller.getProductID());
                        Utility.print_debug("baseline:" + controllerVersion + " " + "controller:" + controller.getAppVersion());

                        // The controller's application version is passed in both version positions
                        // of the component.
                        Csm_CRM_F_HardwareComponent component = new Csm_CRM_F_HardwareComponent(
                                controller.getManufacturer(), controller.getProductID(), controller.getAppVersion(),
                                controller.getSerialNumber(), traySlot, controller.getAppVersion());
                        components.addElement(component);
                    }
                }
            }
            // Callers must check for null, since an empty result is never returned as an empty
            // array.
            if (components.size() > 0)
                return (Csm_CRM_F_HardwareComponent[]) components
                        .toArray(new Csm_CRM_F_HardwareComponent[0]);
            else
                return null;
        } catch (Exception e) {
            // Every exception, including a CSMArrayException, is rewrapped with only its message,
            // so the original type and stack trace are not carried along.
            throw new CSMArrayException(e.getMessage());
        } finally {
            // Disconnect runs only after a successful connect; its failure is ignored so that it
            // cannot replace the method's return value or the exception already being thrown.
            try {
                if (clientV1 != null) {
                    csmArray.disconnect();
                }
            } catch (CSMArrayDisconnectException e) {
            }
        }
    }

    /**
     * Checks one array-wide NVSRAM version against the baseline, using the first controller only
     * to decide whether the array's controller type is supported; returns a component only when
     * the versions differ (or force mode is on) and the baseline has an NVSRAM image.
     */
    public Csm_CRM_F_NVSRAM analyze_CRM_F_NVSRAM() throws CSMArrayException {
        SYMbolAPIClientV1 clientV1 = null;
        ObjectBundle objectBundle = null;
        Controller[] controllerArray = null;
        Controller controller = null;
        try {
            clientV1 = this.csmArray.connect();
            // The array's NVSRAM version is trimmed but the baseline version read next is not, so
            // trailing whitespace in the baseline makes the two compare unequal.
            String nvsramVersion = SYMbolClient.getSAData(this.csmArray, clientV1)
                    .getNvsramVersion().trim();
            String baselineNVSRAMVersion = this.csmArray.getBaseLine()
                    .getVersion("CRM-F-NVSRAM");

            // only the first controller is examined
            objectBundle = SYMbolClient.getObjectGraph(this.csmArray,
                    clientV1);
            controllerArray = objectBundle.getController();
            // The exception thrown here is caught by the catch block below and thrown again with a
            // "Caught exception: " prefix, so the message is printed twice.
            if (controllerArray.length == 0) {
                System.out
                        .println("Error: No controllers were detected for array.");
                throw new CSMArrayException(
                        "Error: No controllers were detected for array.");
            }

            controller = controllerArray[0];
            // If the first controller is not the supported type, the result is null even when
            // later controllers would match.
            if (controller.getProductID().trim().compareTo(
                    SUPPORTED_CONTROLLER_PRODUCT_ID) != 0) {
                return null;
            }

            Utility.print_debug("NVSRAM for controller of product type "
                    + controller.getProductID().trim()
                    + " may qualify for update.");

            // Attempt to detect whether the baseline has appropriate nvsram images
            if (nvsramVersion.compareTo(baselineNVSRAMVersion) == 0
                    && Utility.inForceMode() == false) {
                return null;
            } else {
                Utility
                        .print_debug("Controller NVSRAM is not in sync with baseline or in force mode.");
                Utility.print_debug("... Force mode: "
                        + Utility.inForceMode());
                Utility.print_debug("... Baseline NVSRAM version is "
                        + baselineNVSRAMVersion);
                Utility.print_debug("... current NVSRAM version is "
                        + nvsramVersion);
                // Qualifying needs an NVSRAM image as well as a version mismatch; without the
                // image, control falls through to the final return null.
                if (this.csmArray.getBaseLine().getImage("CRM-F-NVSRAM") != null) {
                    Utility.print_debug("Controller NVSRAM images exists : "
                            + this.csmArray.getBaseLine().getImage("CRM-F-NVSRAM"));
                    Utility.print_debug("... Controller NVSRAM qualifies for update");
                    // Manufacturer, serial number and location are null, and the current NVSRAM
                    // version fills both version positions.
                    Csm_CRM_F_NVSRAM nvsram = new Csm_CRM_F_NVSRAM(
                            null, "CRM-F-NVSRAM", nvsramVersion, null, null,
                            nvsramVersion);
                    return nvsram;
                } else {
                    Utility
                            .print_debug("Controller NVSRAM images does not exist");
                    Utility
                            .print_debug("... Controller NVSRAM does not qualify for update");
                }
            }
        } catch (Exception e) {
            // An RPCError message gets a note that the connection failed; every message is printed
            // to standard output before it is wrapped.
            String errString = "";
            if (e instanceof RPCError)
                errString += "Caught exception: " + e.getMessage()
                        + "\nCould not connect to array.\n";
            else
                errString += "Caught exception: " + e.getMessage() + "\n";
            System.out.println(errString);
            throw new CSMArrayException(errString);
        } finally {
            // Unlike the other methods, any Exception from disconnect is ignored here, not only
            // CSMArrayDisconnectException.
            try {
                if (clientV1 != null) {
                    csmArray.disconnect();
                }
            } catch (Exception e) {}
        }
        // Reached only when the versions differ or force mode is on but the baseline has no NVSRAM
        // image.
        return null;
    }

    /**
     * Returns the optimal FC ESM cards with interface type 2 whose software version differs from
     * the baseline IOM-F version (or all of them in force mode), provided the baseline image path
     * fits the card type; returns null when none qualify.
     */
    public Csm_IOM_F_HardwareComponent[] analyze_IOM_F()
            throws CSMArrayException {
        ObjectBundle objectBundle = null;
        Vector components = new Vector();
        Esm esm = null;
        Location esmLocation = null;
        Tray tray = null;
        SYMbolAPIClientV1 clientV1 = null;
        String traySlot = null;
        String fruTraySlot = null;
        try {
            clientV1 = this.csmArray.connect();
            objectBundle = SYMbolClient.getObjectGraph(this.csmArray,
                    clientV1);
            // ESM cards come from the component bundle, not from the top level of the object
            // graph.
            Esm[] esmArray = objectBundle.getComponentBundle().getEsm();
            for (int i = 0; i < esmArray.length; ++i) {
                esm = esmArray[i];
                esmLocation = esm.getPhysicalLocation();
                tray = Utility.findTray(objectBundle, esmLocation.getTrayRef());

                // Labels follow the controller scheme, for example "Esm.0.1" or "Esm.T.1";
                // fruTraySlot is non-null only when a tray was found, and later serves as the flag
                // for setting tray and slot IDs.
                traySlot = new String("Esm.T.S.");
                fruTraySlot = null;
                if (tray != null) {
                    traySlot = new String("Esm.");
                    traySlot += (tray.getTrayId() + "." + esmLocation.getSlot());
                    fruTraySlot = new Integer(tray.getTrayId()).toString();
                } else {
                    traySlot = new String("Esm.T.");
                    traySlot += (esmLocation.getSlot());
                }

                if (esm.getProductID().trim().compareTo(
                        SUPPORTED_ESM_FC_SBOD_PRODUCT_ID) == 0
                        || esm.getProductID().trim().compareTo(
                        SUPPORTED_ESM_FC_JBOD_PRODUCT_ID) == 0) {
                    // A non-optimal card is skipped with a message on standard output, not through
                    // print_debug, so the message appears whatever the debug setting.
                    if (esm.getStatus().getValue() != 1) {
                        // if esm.status is not OPTIMAL then do not perform any update
                        System.out.println("ESM card (" + traySlot + ")"
                                + " of type " + esm.getProductID().trim()
                                + " was detected but does not qualify"
                                + " for update since it is not "
                                + " in an optimal state.");
                        continue;
                    }
                    // The baseline image path must contain "esm96" for an SBOD card or "esm93" for
                    // a JBOD card; for example, an SBOD card with a path lacking "esm96" is
                    // skipped and the path is logged.
                    if ((esm.getProductID().trim().compareTo(
                            SUPPORTED_ESM_FC_SBOD_PRODUCT_ID) == 0 &&
                            baseline.getCanonicalPath("IOM-F").trim().indexOf("esm96") == -1)
                            || (esm.getProductID().trim().compareTo(SUPPORTED_ESM_FC_JBOD_PRODUCT_ID)
                            == 0 && baseline.getCanonicalPath("IOM-F").trim().indexOf("esm93") == -1)) {
                        Utility
                                .print_debug("ESM card ("
                                        + traySlot
                                        + ")"
                                        + " of type "
                                        + esm.getProductID()
                                        + " was detected and does not qualify for update since ");
                        Utility.print_debug("the available image is for a different ESM type.");
                        Utility.print_debug("Image file : "
                                + baseline.getCanonicalPath("IOM-F"));
                    } else {
                        // only ESMs reporting I/O interface type 2 are considered
                        if (esm.getEsmInterfaceData().getIoInterfaceType()
                                .getValue() == 2) {
                            // Both versions are trimmed before comparing; a FileNotFoundException
                            // from the baseline is not caught inside the loop, so it ends the
                            // whole scan through the outer catch.
                            if (baseline.getVersion("IOM-F").trim().compareTo(
                                    esm.getSoftwareVersion().trim()) != 0
                                    || Utility.inForceMode()) {
                                Utility.print_debug("BaselineIOM-F:"
                                        + baseline.getVersion("IOM-F").trim()
                                        + "  ESMVersion:"
                                        + esm.getSoftwareVersion().trim());
                                Csm_IOM_F_HardwareComponent component = new Csm_IOM_F_HardwareComponent(
                                        esm.getManufacturer(),
                                        esm.getProductID(), esm
                                                .getSoftwareVersion(),
                                        esm.getSerialNumber(), traySlot, esm
                                                .getSoftwareVersion());
                                // Tray and slot IDs are set only when the tray is known, but the
                                // tray reference is always recorded, so the card can still be
                                // located when the tray lookup found nothing.
                                if (fruTraySlot != null) {
                                    component.setTrayID(tray.getTrayId());
                                    component.setSlotID(esmLocation.getSlot());
                                }
                                component.setTrayRef(esmLocation.getTrayRef());
                                Utility
                                        .print_debug("IOM-F." + (tray != null ? tray.getTrayId() : "T")
                                                + "." + esmLocation.getSlot()
                                                + "("
                                                + esm.getSoftwareVersion()
                                                + ")"
                                                + " will have its Tray-Reference recorded.");
                                components.addElement(component);
                            }
                        }
                    }

                } else {
                    Utility.print_debug("ESM card (" + traySlot + ")"
                            + " of type " + esm.getProductID().trim()
                            + " was detected and does not qualify"
                            + " for update.");
                }
            }
            if (components.size() > 0) {
                return (Csm_IOM_F_HardwareComponent[]) components
                        .toArray(new Csm_IOM_F_HardwareComponent[0]);
            } else {
                return null;
            }
        } catch (Exception e) {
            // Failures, including baseline lookup errors, leave as a CSMArrayException that
            // carries only the original message.
            throw new CSMArrayException(e.getMessage());
        } finally {
            try {
                if (clientV1 != null) {
                    csmArray.disconnect();
                }
            } catch (CSMArrayDisconnectException e) {
            }
        }
    }

    /**
     * Like analyze_IOM_F, but it accepts only the SA_I product ID and checks neither the image
     * path nor the interface type; it returns null when no card qualifies.
     */
    public Csm_IOM_S_HardwareComponent[] analyze_IOM_S()
            throws CSMArrayException {
        ObjectBundle objectBundle = null;
        Vector components = new Vector();
        Esm esm = null;
        Location esmLocation = null;
        Tray tray = null;
        SYMbolAPIClientV1 clientV1 = null;
        String traySlot = null;
        String fruTraySlot = null;
        try {
            clientV1 = this.csmArray.connect();
            objectBundle = SYMbolClient.getObjectGraph(this.csmArray,
                    clientV1);
            Esm[] esmArray = objectBundle.getComponentBundle().getEsm();
            for (int i = 0; i < esmArray.length; ++i) {
                esm = esmArray[i];
                esmLocation = esm.getPhysicalLocation();
                tray = Utility.findTray(objectBundle, esmLocation.getTrayRef());

                traySlot = new String("Esm.T.S.");
                fruTraySlot = null;
                if (tray != null) {
                    traySlot = new String("Esm.");
                    traySlot += (tray.getTrayId() + "." + esmLocation.getSlot());
                    fruTraySlot = new Integer(tray.getTrayId()).toString();
                } else {
                    traySlot = new String("Esm.T.");
                    traySlot += (esmLocation.getSlot());
                }

                if (esm.getProductID().trim().compareTo(
                        SUPPORTED_ESM_SA_ISATA_PRODUCT_ID) == 0) {
                    if (esm.getStatus().getValue() != 1) {
                        // if esm.status is not OPTIMAL then do not perform any update
                        System.out.println("ESM card (" + traySlot + ")"
                                + " of type " + esm.getProductID().trim()
                                + " was detected but does not qualify"
                                + " for update since it is not "
                                + " in an optimal state.");
                        continue;
                    }
                    // A FileNotFoundException from the baseline is logged and affects only this
                    // card, so the loop moves on to the next ESM instead of failing the scan.
                    try {
                        if (baseline.getVersion("IOM-S").trim().compareTo(
                                esm.getSoftwareVersion().trim()) != 0
                                || Utility.inForceMode()) {
                            Utility.print_debug("BaselineIOM-S:"
                                    + baseline.getVersion("IOM-S").trim()
                                    + "  ESMVersion:"
                                    + esm.getSoftwareVersion().trim());
                            Csm_IOM_S_HardwareComponent component = new Csm_IOM_S_HardwareComponent(
                                    esm.getManufacturer(), esm.getProductID(),
                                    esm.getSoftwareVersion(), esm
                                            .getSerialNumber(), traySlot, esm
                                            .getSoftwareVersion());
                            // As in analyze_IOM_F, tray and slot IDs need a known tray, while the
                            // tray reference is recorded in every case.
                            if (fruTraySlot != null) {
                                component.setTrayID(tray.getTrayId());
                                component.setSlotID(esmLocation.getSlot());
                            }
                            component.setTrayRef(esmLocation.getTrayRef());
                            Utility
                                    .print_debug("IOM-S." + (tray != null ? tray.getTrayId() : "T")
                                            + "." + esmLocation.getSlot()
                                            + "(" + esm.getSoftwareVersion()
                                            + ")"
                                            + " will have its Tray-Reference recorded.");
                            components.addElement(component);
                        }
                    } catch (FileNotFoundException e) {
                        Utility.print_debug(e.getMessage());
                    }

                } else {
                    Utility.print_debug("ESM card (" + traySlot + ")"
                            + " of type " + esm.getProductID().trim()
                            + " was detected and does not qualify"
                            + " for update.");

                }

            }

            if (components.size() > 0) {
                return (Csm_IOM_S_HardwareComponent[]) components
                        .toArray(new Csm_IOM_S_HardwareComponent[0]);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new CSMArrayException(e.getMessage());
        } finally {
            try {
                if (clientV1 != null) {
                    csmArray.disconnect();
                }
            } catch (CSMArrayDisconnectException e) {
            }
        }
    }

    /**
     * Returns the optimal drives whose firmware differs from the baseline entry for their
     * normalised product name (or all optimal drives in force mode); returns null when none
     * qualify.
     */
    public CsmDiskDriveHardwareComponent[] analyzeDiskDrives()
            throws CSMArrayException {
        Vector components = new Vector();
        ObjectBundle objectBundle = null;
        Drive drive = null;
        SYMbolAPIClientV1 clientV1 = null;
        try {
            clientV1 = this.csmArray.connect();
            objectBundle = SYMbolClient.getObjectGraph(this.csmArray,
                    clientV1);

            Drive[] driveArray = objectBundle.getDrive();

            Tray tray = null;
            Location dLocation = null;
            Utility.print_debug("Number of drive = " + driveArray.length);
            for (int i = 0; i < driveArray.length; ++i) {
                drive = driveArray[i];
                dLocation = drive.getPhysicalLocation();
                tray = Utility.findTray(objectBundle, dLocation.getTrayRef());

                /* drive traySlot label */
                String traySlot = "Drive.T.S.";

                /* product name */
                String productName = drive.getProductID().trim();

                // A drive with an empty product ID gets no label and no message and is never
                // considered.
                if (!productName.equals("")){
                    // Normalises the name to build the baseline key: a name starting with "HITACHI
                    // " keeps the text between its first and last space, so "HITACHI ABC 123"
                    // becomes "ABC"; any other name has all spaces removed, so "AB CD" becomes
                    // "ABCD".
                    if (productName.startsWith("HITACHI ")) {
                        productName = productName.substring(
                                productName.indexOf(" ") + 1,
                                productName.lastIndexOf(" "));
                    } else {
                        if (productName.indexOf(" ") >= 0) {
                            productName = productName.replaceAll(" ", "");
                        }
                    }
                    if (tray != null) {
                        traySlot = new String("Drive.");
                        traySlot = traySlot + tray.getTrayId() + "."
                                + dLocation.getSlot();
                    } else {
                        traySlot = new String("Drive.T.");
                        traySlot = traySlot + dLocation.getSlot();
                    }
                    Utility.print_debug(traySlot + " " + productName);

                    // The baseline key is "DISK/" plus the normalised name, and the drive version
                    // is not trimmed; a missing baseline entry raises FileNotFoundException, which
                    // the catch below logs before the drive is skipped.
                    try {
                        // status value 1 denotes an optimal drive
                        if ((baseline.getVersion("DISK/" + productName)
                                .compareTo(drive.getSoftwareVersion()) != 0 || Utility
                                .inForceMode())
                                && drive.getStatus().getValue() == 1) {
                            // The enclosing condition has already required status 1, so this test
                            // always holds and only chooses the log message.
                            if (drive.getStatus().getValue() == 1) {
                                if (tray != null) {
                                    Utility.print_debug("Detected OPTIMAL drive "
                                            + productName + "for update " + "[" + tray.getTrayId() + "," + dLocation.getSlot() + "]"
                                            + " version " + drive.getSoftwareVersion());
                                } else {
                                    Utility.print_debug("Detected OPTIMAL drive for update [ ," + dLocation.getSlot() + "]");
                                }
                            }
                            CsmDiskDriveHardwareComponent component = new CsmDiskDriveHardwareComponent(drive.getManufacturer(),
                                    productName, drive.getSoftwareVersion(), drive.getSerialNumber(), traySlot, drive.getSoftwareVersion());
                            // The tray is stored as the decimal tray ID, or null when no tray
                            // matched, while the slot is always stored, so consumers must accept a
                            // null tray.
                            if (tray != null) {
                                component.setTray(new Integer(tray.getTrayId()).toString());
                            } else {
                                component.setTray(null);
                            }
                            component.setSlot(new Integer(dLocation.getSlot()).toString());
                            components.addElement(component);
                        }
                    } catch (FileNotFoundException e) {
                        Utility.print_debug(e.getMessage());
                    }
                }
            }
            if (components.size() > 0) {
                return (CsmDiskDriveHardwareComponent[]) components
                        .toArray(new CsmDiskDriveHardwareComponent[0]);
            } else {
                return null;
            }

        } catch (Exception e) {
            // The stack trace is printed here because the CSMArrayException below keeps only the
            // message.
            Utility.printStackTrace(e);
            throw new CSMArrayException(e.getMessage());
        } finally {
            try {
                if (clientV1 != null) {
                    csmArray.disconnect();
                }
            } catch (CSMArrayDisconnectException e) {
            }
        }
    }
}
