// Stand-in for a storage array with two controllers (see README.md, "Stand-ins"): it keeps the
// array's controllers, trays, IO modules (ESMs) and drives in memory, as standin.StandInServer
// read them from the site file, and answers the array management API procedures that
// devmgr.versioned.symbol.SYMbolAPIClientV1 sends it.
//
// New versions are read from the data sent, by one rule:
// - controller firmware: the descriptor's firmware version, the decimal text of an int whose four
//   bytes, high byte first, become the application version ("101716483" is {6,16,18,3}, read
//   "06.16.18.03");
// - IO module firmware: the descriptor's firmware version, as text; an image sent without one
//   changes no version;
// - NVSRAM images and drive packages: the first line of that file's payload.
// A firmware or drive procedure called under a password other than the array's returns 30.
package standin;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.AccessibleController;
import devmgr.versioned.symbol.ChangeState;
import devmgr.versioned.symbol.ComponentBundle;
import devmgr.versioned.symbol.Controller;
import devmgr.versioned.symbol.ControllerDescriptor;
import devmgr.versioned.symbol.ControllerRef;
import devmgr.versioned.symbol.DiscoveryResponse;
import devmgr.versioned.symbol.Drive;
import devmgr.versioned.symbol.DriveDownloadDriveStatus;
import devmgr.versioned.symbol.DriveDownloadSet;
import devmgr.versioned.symbol.DriveDownloadStatus;
import devmgr.versioned.symbol.DriveFirmwareChunkDescriptor;
import devmgr.versioned.symbol.DriveFirmwareDownload;
import devmgr.versioned.symbol.DriveFirmwareStatus;
import devmgr.versioned.symbol.DriveRef;
import devmgr.versioned.symbol.DriveStatus;
import devmgr.versioned.symbol.ESMFirmwareUpdateDescriptor;
import devmgr.versioned.symbol.Esm;
import devmgr.versioned.symbol.EsmInterfaceData;
import devmgr.versioned.symbol.EsmStatus;
import devmgr.versioned.symbol.FirmwareUpdateDescriptor;
import devmgr.versioned.symbol.IoInterfaceType;
import devmgr.versioned.symbol.Location;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SAData;
import devmgr.versioned.symbol.SAIdentifier;
import devmgr.versioned.symbol.Tray;
import devmgr.versioned.symbol.TrayRef;
import devmgr.versioned.symbol.UserLabel;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimulatedArray {
    private static final List<String> NEEDS_PASSWORD = Arrays.asList(
        "loadControllerFirmware", "activateStagedControllerFirmware", "loadControllerNVSRAM",
        "loadESMFirmware", "startDriveFirmwareDownload", "sendDriveFirmware", "updateDriveFirmware",
        "getDriveFirmwareDownloadProgress");

    private final String password;
    private final SAIdentifier saId;
    private final UserLabel label;
    private final List<Controller> controllers = new ArrayList<Controller>();
    private final List<SAData> saData = new ArrayList<SAData>();
    private final List<Tray> trays = new ArrayList<Tray>();
    private final List<Esm> esms = new ArrayList<Esm>();
    private final List<Drive> drives = new ArrayList<Drive>();
    private long configGeneration = 1;
    private long bootClock = System.currentTimeMillis();

    private Download firmware;
    private int firmwareFileSize;
    private byte[] stagedAppVersion;
    private String stagedNvsram;
    private Download nvsram;
    private final Map<String, Download> esmImages = new HashMap<String, Download>();
    private DriveDownloadSet[] driveSets;
    private Download[] drivePackages;
    private boolean drivesUpdated;

    /** One file or stream being received: chunks land at their offsets. */
    private static class Download {
        final byte[] data;
        final BitSet received = new BitSet();

        Download(int size) {
            data = new byte[size];
        }

        /** Keeps the bytes of chunk that fall before end; true once every byte has come. */
        boolean put(int offset, byte[] chunk, int end) {
            int length = Math.max(0, Math.min(chunk.length, end - offset));
            System.arraycopy(chunk, 0, data, offset, length);
            received.set(offset, offset + length);
            return complete();
        }

        boolean complete() {
            return received.cardinality() == data.length;
        }

        String firstLine(int from) {
            int end = from;
            while (end < data.length && data[end] != '\n' && data[end] != '\r') {
                end++;
            }
            return new String(data, from, end - from, StandardCharsets.ISO_8859_1).trim();
        }
    }

    /** fields: password, label, wwn (hex). */
    public SimulatedArray(Map<String, String> fields) {
        password = fields.get("password");
        saId = new SAIdentifier(new BigInteger(fields.get("wwn"), 16).toByteArray());
        label = new UserLabel(fields.get("label").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** fields: slot, tray (optional), product, manufacturer, serial, app, boot, nvsram. */
    public void addController(Map<String, String> fields) {
        int slot = Integer.parseInt(fields.get("slot"));
        Location location = new Location(trayRef(fields.getOrDefault("tray", "0")), slot);
        byte[] app = versionBytes(fields.get("app"));
        controllers.add(new Controller(new ControllerRef(("controller-" + slot).getBytes()), location,
            fields.get("product"), fields.get("manufacturer"), fields.get("serial"), versionText(app)));
        saData.add(new SAData(saId, label, fields.get("product"), versionBytes(fields.get("boot")), app,
            fields.get("nvsram"), bootClock));
    }

    /** fields: id. */
    public void addTray(Map<String, String> fields) {
        trays.add(new Tray(Integer.parseInt(fields.get("id")), trayRef(fields.get("id"))));
    }

    /** fields: tray, slot, product, manufacturer, serial, status, interface, version. */
    public void addEsm(Map<String, String> fields) {
        esms.add(new Esm(location(fields), fields.get("product"), fields.get("manufacturer"), fields.get("serial"),
            new EsmStatus(Integer.parseInt(fields.get("status"))),
            new EsmInterfaceData(new IoInterfaceType(Integer.parseInt(fields.get("interface")))),
            fields.get("version")));
    }

    /** fields: tray, slot, product, manufacturer, serial, status, version. */
    public void addDrive(Map<String, String> fields) {
        DriveRef ref = new DriveRef(("drive-" + fields.get("tray") + "-" + fields.get("slot")).getBytes());
        drives.add(new Drive(ref, location(fields), fields.get("product"), fields.get("manufacturer"),
            fields.get("serial"), new DriveStatus(Integer.parseInt(fields.get("status"))), fields.get("version")));
    }

    private static TrayRef trayRef(String trayId) {
        return new TrayRef(("tray-" + trayId).getBytes());
    }

    private static Location location(Map<String, String> fields) {
        return new Location(trayRef(fields.get("tray")), Integer.parseInt(fields.get("slot")));
    }

    /** "06.16.18.03" gives {6,16,18,3}. */
    static byte[] versionBytes(String text) {
        String[] fields = text.split("\\.");
        byte[] bytes = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            bytes[i] = (byte) Integer.parseInt(fields[i]);
        }
        return bytes;
    }

    static String versionText(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            text.append(i > 0 ? "." : "").append(String.format("%02d", bytes[i]));
        }
        return text.toString();
    }

    /**
     * Answers procedure for the controller numbered controllerIndex (0 is the one at the array's
     * address, 1 the alternate), called with argument under password.
     */
    public synchronized Object call(int controllerIndex, String procedure, Object argument, String password)
            throws RPCError {
        if (NEEDS_PASSWORD.contains(procedure) && !this.password.equals(password)) {
            ReturnCode refused = new ReturnCode(30);
            boolean driveStatus = procedure.equals("startDriveFirmwareDownload")
                || procedure.equals("getDriveFirmwareDownloadProgress");
            return driveStatus ? new DriveFirmwareStatus(refused, new DriveDownloadDriveStatus[0]) : refused;
        }
        Controller controller = controllers.get(controllerIndex);
        switch (procedure) {
        case "discoverControllers":
            return new DiscoveryResponse(new AccessibleController[] {
                new AccessibleController(saId, controller.getControllerRef(), controller.getPhysicalLocation().getSlot()) });
        case "bindToController":
            ControllerDescriptor descriptor = (ControllerDescriptor) argument;
            boolean same = Arrays.equals(descriptor.getSaId().getWorldWideName(), saId.getWorldWideName())
                && Arrays.equals(descriptor.getControllerRef().getRefToken(), controller.getControllerRef().getRefToken());
            return new ReturnCode(same ? 1 : 4);
        case "getObjectGraph":
            return new ObjectBundle(controllers.toArray(new Controller[0]), trays.toArray(new Tray[0]),
                drives.toArray(new Drive[0]), new ComponentBundle(esms.toArray(new Esm[0])));
        case "getSAData":
            return saData.get(controllerIndex);
        case "getChangeState":
            ChangeState state = new ChangeState();
            state.setConfigGeneration(configGeneration);
            return state;
        case "loadControllerFirmware":
            return loadControllerFirmware((FirmwareUpdateDescriptor) argument);
        case "activateStagedControllerFirmware":
            if (stagedAppVersion == null) {
                return new ReturnCode(2);
            }
            install(stagedAppVersion, stagedNvsram);
            stagedAppVersion = null;
            return new ReturnCode(1);
        case "loadControllerNVSRAM":
            FirmwareUpdateDescriptor chunk = (FirmwareUpdateDescriptor) argument;
            if (chunk.getOffset() == 0) {
                nvsram = new Download(chunk.getSizeOfStream());
            }
            if (!nvsram.put(chunk.getOffset(), chunk.getFirmwareChunkImage(), chunk.getSizeOfStream())) {
                return new ReturnCode(1);
            }
            install(null, nvsram.firstLine(0));
            return new ReturnCode(66);
        case "loadESMFirmware":
            return loadESMFirmware((ESMFirmwareUpdateDescriptor) argument);
        case "startDriveFirmwareDownload":
            return startDriveFirmwareDownload((DriveFirmwareDownload) argument);
        case "sendDriveFirmware":
            DriveFirmwareChunkDescriptor driveChunk = (DriveFirmwareChunkDescriptor) argument;
            int setId = driveChunk.getSetId();
            if (driveSets == null || setId < 0 || setId >= driveSets.length) {
                return new ReturnCode(250);
            }
            boolean complete = drivePackages[setId].put(driveChunk.getOffset(), driveChunk.getFirmwareChunkImage(),
                driveSets[setId].getFileSize());
            return new ReturnCode(complete ? 66 : 1);
        case "updateDriveFirmware":
            return updateDriveFirmware();
        case "getDriveFirmwareDownloadProgress":
            return driveStatus(drivesUpdated ? 1 : 4, drivesUpdated ? 1 : 2);
        default:
            throw new RPCError("unknown procedure " + procedure);
        }
    }

    /**
     * Stages the stream once complete. With two files, the NVSRAM image follows the firmware,
     * whose size is the descriptor's total size at offset 0.
     */
    private ReturnCode loadControllerFirmware(FirmwareUpdateDescriptor chunk) {
        int offset = chunk.getOffset();
        if (offset == 0) {
            firmware = new Download(chunk.getSizeOfStream());
            firmwareFileSize = (chunk.getNumberOfFiles() == 2) ? chunk.getTotalSize() : chunk.getSizeOfStream();
        }
        int end = (offset < firmwareFileSize) ? firmwareFileSize : chunk.getSizeOfStream();
        if (!firmware.put(offset, chunk.getFirmwareChunkImage(), end)) {
            return new ReturnCode(1);
        }
        int version = Integer.parseInt(new String(chunk.getFirmwareVersion(), StandardCharsets.ISO_8859_1));
        stagedAppVersion = ByteBuffer.allocate(4).putInt(version).array();
        stagedNvsram = (firmwareFileSize < chunk.getSizeOfStream()) ? firmware.firstLine(firmwareFileSize) : null;
        return new ReturnCode(66);
    }

    /** Puts a new application version and NVSRAM (either may be null) on both controllers and reboots them. */
    private void install(byte[] appVersion, String nvsramVersion) {
        for (int i = 0; i < controllers.size(); i++) {
            if (appVersion != null) {
                saData.get(i).setAppVersion(appVersion);
                controllers.get(i).setAppVersion(versionText(appVersion));
            }
            if (nvsramVersion != null) {
                saData.get(i).setNvsramVersion(nvsramVersion);
            }
            saData.get(i).setBootTime(++bootClock);
        }
        configGeneration++;
    }

    private ReturnCode loadESMFirmware(ESMFirmwareUpdateDescriptor esmChunk) {
        String tray = new String(esmChunk.getTrayRef().getRefToken(), StandardCharsets.ISO_8859_1);
        FirmwareUpdateDescriptor chunk = esmChunk.getFirmwareUpdateDescriptor();
        if (chunk.getOffset() == 0) {
            esmImages.put(tray, new Download(chunk.getSizeOfStream()));
        }
        if (esmImages.get(tray).put(chunk.getOffset(), chunk.getFirmwareChunkImage(), chunk.getSizeOfStream())) {
            esmImages.remove(tray);
            if (chunk.getFirmwareVersion() != null) {
                for (Esm esm : esms) {
                    if (Arrays.equals(esm.getPhysicalLocation().getTrayRef().getRefToken(), esmChunk.getTrayRef().getRefToken())) {
                        esm.setSoftwareVersion(new String(chunk.getFirmwareVersion(), StandardCharsets.ISO_8859_1));
                    }
                }
                configGeneration++;
            }
        }
        return new ReturnCode(1);
    }

    private Drive drive(DriveRef ref) {
        for (Drive drive : drives) {
            if (Arrays.equals(drive.getDriveRef().getRefToken(), ref.getRefToken())) {
                return drive;
            }
        }
        return null;
    }

    /** The drives of set; none when the caller matched none. */
    private static DriveRef[] refs(DriveDownloadSet set) {
        return (set.getDriveList() == null) ? new DriveRef[0] : set.getDriveList();
    }

    /** Records the sets; a drive ref that names no drive gets status 2, and the whole start 249. */
    private DriveFirmwareStatus startDriveFirmwareDownload(DriveFirmwareDownload download) {
        DriveDownloadSet[] sets = download.getDownloadSet();
        List<DriveDownloadDriveStatus> statuses = new ArrayList<DriveDownloadDriveStatus>();
        int overall = 1;
        for (DriveDownloadSet set : sets) {
            for (DriveRef ref : refs(set)) {
                boolean known = drive(ref) != null;
                statuses.add(new DriveDownloadDriveStatus(ref, new DriveDownloadStatus(known ? 1 : 2)));
                overall = known ? overall : 249;
            }
        }
        if (overall == 1) {
            driveSets = sets;
            drivePackages = new Download[sets.length];
            for (int i = 0; i < sets.length; i++) {
                drivePackages[i] = new Download(sets[i].getFileSize());
            }
            drivesUpdated = false;
        }
        return new DriveFirmwareStatus(new ReturnCode(overall), statuses.toArray(new DriveDownloadDriveStatus[0]));
    }

    /** Puts each set's package version on its drives; 252 while a package is incomplete. */
    private ReturnCode updateDriveFirmware() {
        if (driveSets == null) {
            return new ReturnCode(2);
        }
        for (Download drivePackage : drivePackages) {
            if (!drivePackage.complete()) {
                return new ReturnCode(252);
            }
        }
        for (int i = 0; i < driveSets.length; i++) {
            for (DriveRef ref : refs(driveSets[i])) {
                drive(ref).setSoftwareVersion(drivePackages[i].firstLine(0));
            }
        }
        drivesUpdated = true;
        configGeneration++;
        return new ReturnCode(1);
    }

    /** Every drive of the recorded sets with driveStatus, and overall as the whole status. */
    private DriveFirmwareStatus driveStatus(int driveStatus, int overall) {
        List<DriveDownloadDriveStatus> statuses = new ArrayList<DriveDownloadDriveStatus>();
        for (int i = 0; driveSets != null && i < driveSets.length; i++) {
            for (DriveRef ref : refs(driveSets[i])) {
                statuses.add(new DriveDownloadDriveStatus(ref, new DriveDownloadStatus(driveStatus)));
            }
        }
        return new DriveFirmwareStatus(new ReturnCode(overall), statuses.toArray(new DriveDownloadDriveStatus[0]));
    }
}
