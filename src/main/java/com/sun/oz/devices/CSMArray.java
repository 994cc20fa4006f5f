/*
 * Checks and updates the firmware of one storage array. The object holds the array's primary and
 * alternate addresses, one SYMbol API connection to a single controller, and the result of each
 * CSMAnalyzer pass. A stored null result means that component needs no update. analyze() and
 * update() first take an array lock from StadeServer, keyed by the device properties. They then
 * run the analyzer for each component kind and store each result. update() also hands each
 * non-null result to its updater and re-analyzes with force mode off, to report anything still
 * short of baseline. The object from Cancel.getInstance() carries the wait message and is polled
 * after every step, and a finally block in both methods calls unLock().
 */
package com.sun.oz.devices;

import com.sun.netstorage.fm.storade.service.StoradeException;
import com.sun.netstorage.fm.storade.service.device.DeviceProperties;
import com.sun.oz.analyzers.CSMAnalyzer;
import com.sun.oz.baseline.Baseline;
import com.sun.oz.cli.StadeServer;
import com.sun.oz.updaters.SymbolApiDiskDriveSet;
import com.sun.oz.updaters.UpdateDiskDriveFirmware;
import com.sun.oz.updaters.Update_CRM_F_Firmware;
import com.sun.oz.updaters.Update_CRM_F_NVSRAM;
import com.sun.oz.updaters.Update_IOM_F_Firmware;
import com.sun.oz.updaters.Update_IOM_S_Firmware;
import com.sun.oz.util.Cancel;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.AccessibleController;
import devmgr.versioned.symbol.ControllerDescriptor;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SAData;
import devmgr.versioned.symbol.SAIdentifier;
import devmgr.versioned.symbol.SYMbolAPIClientV1;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class CSMArray {

    private boolean debug = true;
    /**
     * Off by default. update() only touches disk drives, and anyDevicesToBeUpdated() only counts
     * them, after setUpdateDiskDrives(true).
     */
    private boolean updateDrives = false;

    private InetAddress     iNetAddr = null;
    private InetAddress     alternateInetAddr = null;
    /**
     * Never null: setPassword() maps a null argument to the empty string.
     */
    private String          password = "";
    private Baseline        baseLine = null;
    private StadeServer     stadeServer = null;
    /**
     * Only the DeviceProperties constructor sets dp and stadeServer. lock() and unLock()
     * dereference both, so an object built from a host name alone cannot run analyze() or
     * update().
     */
    private DeviceProperties dp = null;
    private Cancel cancel = null;
 
    /**
     * Each analysis result below starts as null and is replaced by the matching setter. The
     * is_..._UpdateRequired() checks read a non-null value as "needs update".
     */
    private Csm_CRM_F_HardwareComponent[] crm_f_HardwareComponentList = null;
    private Csm_CRM_F_NVSRAM            crm_f_nvsram = null;
    private Csm_IOM_F_NVSRAM            iom_f_nvsram = null;
    private Csm_IOM_S_NVSRAM            iom_s_nvsram = null;
    private Csm_IOM_F_HardwareComponent[] iom_f_HardwareComponentList = null;
    private Csm_IOM_S_HardwareComponent[] iom_s_HardwareComponentList = null;
    private CsmDiskDriveHardwareComponent[] diskDriveHardwareComponentList = null;

    /**
     * A non-null symClient is what isConnected() reports as connected. disconnect() clears both
     * this field and accessibleController.
     */
    private SYMbolAPIClientV1 symClient;
    private AccessibleController accessibleController;
    // the controller address that connect() last opened, for reconnect()
    private InetAddress     connectedInetAddr = null;

    /**
     * connect() makes up to 30 tries and sleeps 5 seconds after most failed tries. For example, 30
     * RPC failures in a row cost about 30 × 5 = 150 seconds of sleep, plus the time of each try.
     */
    private final int retryAttempts = 30;

    /**
     * Resolves the host text at once, so an unknown name throws here. The shared cancel flag is
     * reset so that a cancel left over from an earlier run does not stop this one.
     */
    public CSMArray(String iDevice, Baseline baseLine) throws UnknownHostException {
        setInetAddress(InetAddress.getByName(iDevice));
        setBaseLine(baseLine);
        cancel = Cancel.getInstance();
        cancel.setCancelInProgress(false);
    }

    /**
     * Both addresses are resolved now from the device properties, so either one failing to resolve
     * throws UnknownHostException before the object exists.
     */
    public CSMArray(DeviceProperties dp, StadeServer stadeServer,
                    Baseline baseLine) throws UnknownHostException {

        setDeviceProperties(dp);
        setInetAddress(InetAddress.getByName(dp.getIPNumber()));
        setAlternateInetAddress(InetAddress.getByName(dp.getAlternateIPNumber()));
        setStadeServer(stadeServer);
        setBaseLine(baseLine);
        setPassword(dp.getPassword());
        cancel = Cancel.getInstance();
        cancel.setCancelInProgress(false);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (password != null) {
            this.password = password;
        } else {
            this.password = "";
        }
    }

    private void setInetAddress(InetAddress iNetAddr) {
        this.iNetAddr = iNetAddr;
    }

    private void setAlternateInetAddress(InetAddress alternateInetAddr) {
        this.alternateInetAddr = alternateInetAddr;
    }

    private void setDeviceProperties(DeviceProperties dp) {
        this.dp = dp;
    }

    private void setStadeServer(StadeServer stadeServer) {
        this.stadeServer = stadeServer;
    }

    private void setBaseLine(Baseline baseLine) {
        this.baseLine = baseLine;
    }

    public InetAddress getInetAddress() {
        return iNetAddr;
    }

    public InetAddress getAlternateInetAddress() {
        return alternateInetAddr;
    }

    private DeviceProperties getDeviceProperties() {
        return dp;
    }

    private StadeServer getStadeServer() {
        return stadeServer;
    }

    public Baseline getBaseLine() {
        return baseLine;
    }

    private synchronized boolean lock() throws UnknownHostException, StoradeException {
        return lock(false);
    }

    /**
     * The fixed timeout of 3600 and 30 retries are passed straight to StadeServer.lock(), which
     * decides their meaning.
     */
    private synchronized boolean lock(boolean forceFlag) throws UnknownHostException, StoradeException {
        //
        // Lock the array to prevent simultaneous updating of the same array.
        //
        int timeout = 3600;
        int retries = 30;
        return lock(timeout, retries, forceFlag);
    }

    private synchronized boolean lock(int timeout, int retries, boolean forceFlag) throws UnknownHostException, StoradeException {

        // The lock is described by the device key, this class name, the local host address and
        // toString(). unLock() sends the same key, class name and description.
        String clientId = getClass().getName();
        String clientInfo = "Array Firmware Update";
        // getLocalHost() can itself throw UnknownHostException, which passes out to the caller.
        String hostname  = InetAddress.getLocalHost().getHostAddress();
        String description = toString();
        String key = dp.getKey();

        return stadeServer.lock(key, clientId, clientInfo, hostname, description, timeout, retries, forceFlag);
    }

    private synchronized void unLock() throws StoradeException {
        //
        // Unlock the array so that other tasks can access them.
        //
        unLock(false);
    }

    private synchronized void unLock(boolean forceFlag) throws StoradeException {
        //
        // Release the lock that prevents simultaneous updating of the same array.
        //
        String clientId = getClass().getName();
        String description = toString();
        String key = dp.getKey();
        stadeServer.unlock(key, clientId, description, forceFlag);
    }

    public SYMbolAPIClientV1 connect() throws CSMArrayConnectionException {
        // Uses the primary address. connectAlternate() is the same call with the alternate
        // address.
        return connect(iNetAddr);
    }

    public SYMbolAPIClientV1 connectAlternate() throws CSMArrayConnectionException {
        return connect(alternateInetAddr);
    }

    /**
     * Refuses a second connection while one is open. Each try discovers the controllers, takes the
     * single one found and binds to it. The loop ends with a break on a successful bind; otherwise
     * it sleeps and retries until retryAttempts is used up, then throws.
     */
    public synchronized SYMbolAPIClientV1 connect(InetAddress iNetAddr) throws CSMArrayConnectionException {

        if (isConnected()) {
            throw new CSMArrayConnectionException("already connected");
        }
        // Recorded before any try, so reconnect() targets this address even if every try here
        // fails.
        connectedInetAddr = iNetAddr;

        for (int counter = 0; counter < retryAttempts; counter++) {

            try {

                // A fresh client is made on every try, because each failure path below calls
                // disconnect(), which closes it and sets it to null.
                symClient = new SYMbolAPIClientV1(iNetAddr, 2463, true);

                AccessibleController[] devs = symClient.discoverControllers().getControllers();
                // The CSMArrayConnectionException thrown here is caught by neither catch below. A
                // controller count other than one therefore ends connect() at once, with no retry.
                if (devs.length != 1) {
                    try { disconnect(); } catch (CSMArrayDisconnectException e) { }
                    throw new CSMArrayConnectionException("unexpected number of controllers (" + devs.length + ")");
                }
                accessibleController = devs[0];

                ControllerDescriptor control = new ControllerDescriptor();
                control.setSaId(accessibleController.getSaId());
                control.setControllerRef(accessibleController.getThisController());
                ReturnCode returnCode = symClient.bindToController(control);

                // 1 means the bind succeeded
                if (returnCode.getValue() == 1) {
                    break;
                }

                // Bind failed: the client is dropped before the next try. On the last try the
                // method throws with the return code instead of sleeping.
                try { disconnect(); } catch (CSMArrayDisconnectException e) { }
                if (counter + 1 == retryAttempts) {
                    throw new CSMArrayConnectionException("bindToController failed (" + returnCode.getValue() + ")");
                }

                // If this sleep is interrupted, the loop stops and the method returns symClient,
                // which the disconnect() above has just set to null.
                try { Thread.sleep(5 * 1000); } catch (Exception ee2) { break; }

            } catch (RPCError rpcError) {

                // RPC failures sleep even on the last try, then throw. With 30 failures that is 30
                // sleeps of 5 seconds before the exception.
                try { disconnect(); } catch (CSMArrayDisconnectException disconnectException) { }

                Utility.print_debug("... RPCERROR ... [" + (counter + 1) + "] attempt to connect to controller failed");
                try { Thread.sleep(5 * 1000); } catch (Exception ee2) { }
                if (counter + 1 == retryAttempts) {
                    throw new CSMArrayConnectionException(rpcError.getMessage() + "\nCould not connect to array.");
                }

            } catch (IOException ie) {

                try { disconnect(); } catch (CSMArrayDisconnectException disconnectException) { }

                Utility.print_debug("... IOEXCEPTION ... [" + (counter + 1) + "] attempt to connect to controller failed");
                try { Thread.sleep(5 * 1000); } catch (Exception ee2) { }
                if (counter + 1 == retryAttempts) {
                    throw new CSMArrayConnectionException(ie.getMessage());
                }
            }
        }

        // Reached after a successful bind, where symClient is the live bound client, or after the
        // interrupted-sleep break above.
        return symClient;
    }

    /**
     * The finally block clears both fields even when close() throws. Afterwards isConnected() is
     * false either way, and a new connect() is allowed.
     */
    public synchronized void disconnect() throws CSMArrayDisconnectException {

        try {
            if (symClient != null) {
                symClient.close();
            }

        } catch (IOException e) {

            throw new CSMArrayDisconnectException(e.getMessage());

        } finally {
            symClient = null;
            accessibleController = null;
        }
    }

    /**
     * Connects again to the controller that connect() last opened, the primary or the alternate.
     */
    public SYMbolAPIClientV1 reconnect () throws CSMArrayConnectionException, CSMArrayDisconnectException {

        // disconnect() leaves connectedInetAddr untouched, so the saved address is the one the
        // last connect() call was given.
        InetAddress ip = connectedInetAddr;
        disconnect();
        return connect(ip);
    }

    public synchronized boolean isConnected() {
        return (symClient != null);
    }

    /**
     * Needs a prior connect(). Without one it only prints "not connected". The RPC and I/O errors
     * of getSAData() pass through to the caller.
     */
    public synchronized void show() throws RPCError, IOException {

        if (!isConnected()) {
            System.out.println("not connected");
            return;
        }

        SAData status = symClient.getSAData();
        SAIdentifier id = status.getSaId();

        System.out.println("    ip: " + iNetAddr);
        System.out.println("patdir: " + baseLine.getPatchdir());
        System.out.println("  slot: " + accessibleController.getSlot());
        // The byte-array fields are shown as colon-separated hex by bytesToStr(); the prefix and
        // NVSRAM version are printed as returned.
        System.out.println("   wwn: " + bytesToStr(id.getWorldWideName()));
        System.out.println("  appv: " + bytesToStr(status.getAppVersion()));
        System.out.println(" bootv: " + bytesToStr(status.getBootVersion()));
        System.out.println("fwpref: " + status.getFwPrefix());
        System.out.println(" fwver: " + bytesToStr(status.getFwVersion()));
        System.out.println("nvsram: " + status.getNvsramVersion());
        // new String(byte[]) decodes the label with the platform default charset.
        System.out.println("ulabel: " + new String(status.getStorageArrayLabel().getValue()));
    }

    /**
     * Each byte becomes two lowercase hex digits, and digits are joined by colons. For example,
     * {0x0A, (byte) 0xFF} gives "0a:ff". The & 0xFF turns byte -1 into 255, so it prints as "ff"
     * and not as a negative value. An empty array gives "".
     */
    private String bytesToStr(byte[] dat) {

        String ret = "";

        for (int i = 0; i < dat.length; i++) {
            String s = Integer.toHexString(dat[i] & 0xFF);
            if (s.length() < 2) s = "0" + s;
            ret += s;
            if (i < dat.length - 1) ret += ":";
        }
        return ret;
    }

    public void setUpdateDiskDrives(boolean updateDrives) {
        this.updateDrives = updateDrives;
    }

    private boolean updateDiskDrives() {
        return updateDrives;
    }

    /**
     * Analyzes each component kind in turn under the array lock: CRM-F, CRM-F NVSRAM, IOM-F,
     * IOM-S, then disk drives. It stores each result for the is_..._UpdateRequired() checks and
     * for anyDevicesToBeUpdated(). Nothing is updated here.
     */
    public void analyze() throws CSMArrayException {

        CSMAnalyzer csmAnalyzer = new CSMAnalyzer(this);

        Csm_CRM_F_HardwareComponent[] components = null; 
        try {

            try { 
                // A false return from lock() becomes a CSMArrayException. The outer catch below
                // then wraps it again with the same message.
                if (!lock(false)) { 
                    System.out.println("Error: Unable to lock array for analysis.");
                    throw new CSMArrayException("lock() failed"); 
                }
            } catch (UnknownHostException e) {
                Utility.printStackTrace(e);
                throw new CSMArrayException(e.getMessage());
            } catch (StoradeException e) {
                Utility.printStackTrace(e);
                throw new CSMArrayException(e.getLocalizedMessage());
            }

            Utility.print_debug(">>>lock done");

            cancel.setWaitForCompletionMsg("Wait for analysis of CRM-F to complete ...");
            components = csmAnalyzer.analyze_CRM_F();
            set_CRM_F_Components(components);
            // A cancel seen after any step returns early. Later fields keep whatever an earlier
            // run stored, and the finally block still runs unLock().
            if (cancel.isCancelInProgress()) return;
            Utility.print_debug("Analysis of CRM-F completed");

            cancel.setWaitForCompletionMsg("Wait for analysis of CRM-F-NVSRAM to complete ...");
            Csm_CRM_F_NVSRAM crm_f_nvsram = csmAnalyzer.analyze_CRM_F_NVSRAM();
            set_CRM_F_NVSRAMHardwareComponent(crm_f_nvsram);
            if (cancel.isCancelInProgress()) return;
            Utility.print_debug("Analysis of CRM-F NVSRAM completed");

            cancel.setWaitForCompletionMsg("Wait for analysis of IOM-F to complete ...");
            Csm_IOM_F_HardwareComponent[] iom_f_HardwareComponentList = csmAnalyzer.analyze_IOM_F();
            set_IOM_F_HardwareComponents(iom_f_HardwareComponentList);
            if (cancel.isCancelInProgress()) return;
            Utility.print_debug("Analysis of IOM-F completed");

            cancel.setWaitForCompletionMsg("Wait for analysis of IOM-S to complete ...");
            Csm_IOM_S_HardwareComponent[] iom_s_HardwareComponentList = csmAnalyzer.analyze_IOM_S();
            set_IOM_S_HardwareComponents(iom_s_HardwareComponentList);
            if (cancel.isCancelInProgress()) return;
            Utility.print_debug("Analysis of IOM-S completed");

            cancel.setWaitForCompletionMsg("Wait for analysis of disk drives to complete ...");
            // Disk drives are analyzed here whatever updateDrives holds. The flag only matters in
            // update() and anyDevicesToBeUpdated().
            CsmDiskDriveHardwareComponent[] diskDriveHardwareComponentList = csmAnalyzer.analyzeDiskDrives();
            setDiskDriveHardwareComponents(diskDriveHardwareComponentList);  
            if (cancel.isCancelInProgress()) return;
            Utility.print_debug("Analysis of Disk Drives completed");

            Utility.print_debug(">>>unlock done");

        } catch (Exception e) {

            // Every exception, including the lock failure above and runtime errors, leaves as a
            // new CSMArrayException that carries only the message.
            Utility.printStackTrace(e);
            System.out.println(e.getMessage());
            throw new CSMArrayException(e.getMessage());

        } finally { 
  
            // Runs on normal return, on a cancel return and on an exception, even when lock()
            // failed or was never reached. A StoradeException from unLock() is only printed, so it
            // cannot replace an exception already on its way out.
            try { 
                cancel.setWaitForCompletionMsg("Interrupt detected ..."); 
                unLock(false); 
            } catch (StoradeException e) { 
                System.out.println(e.getLocalizedMessage());
            } 
        }
    }

    /**
     * These setters only store the analysis results. Callers read them back through the
     * package-private getters and the is_..._UpdateRequired() checks.
     */
    private void set_CRM_F_Components(Csm_CRM_F_HardwareComponent[] crm_f_HardwareComponentList) {
        this.crm_f_HardwareComponentList = crm_f_HardwareComponentList;
    }

    private void set_CRM_F_NVSRAMHardwareComponent(Csm_CRM_F_NVSRAM crm_f_nvsram) {
        this.crm_f_nvsram = crm_f_nvsram;
    }

    private void set_IOM_F_NVSRAMHardwareComponent(Csm_IOM_F_NVSRAM iom_f_nvsram) {
        this.iom_f_nvsram = iom_f_nvsram;
    }

    private void set_IOM_S_NVSRAMHardwareComponent(Csm_IOM_S_NVSRAM iom_s_nvsram) {
        this.iom_s_nvsram = iom_s_nvsram;
    }

    private void set_IOM_F_HardwareComponents(Csm_IOM_F_HardwareComponent[] iom_f_HardwareComponentList) {
        this.iom_f_HardwareComponentList = iom_f_HardwareComponentList;
    }

    private void set_IOM_S_HardwareComponents(Csm_IOM_S_HardwareComponent[] iom_s_HardwareComponentList) {
        this.iom_s_HardwareComponentList = iom_s_HardwareComponentList;
    }

    private void setDiskDriveHardwareComponents(CsmDiskDriveHardwareComponent[] diskDriveHardwareComponentList) {
        this.diskDriveHardwareComponentList = diskDriveHardwareComponentList;  
    }

    /**
     * Under the array lock, updates in this order: IOM-F, IOM-S, disk drives when enabled, CRM-F,
     * and CRM-F NVSRAM. Each kind is analyzed, updated from the stored result, and verified by a
     * fresh analysis. Exceptions are not caught here; they pass out after the finally block
     * unlocks.
     */
    public void update() throws CSMArrayException {
        
        Csm_CRM_F_HardwareComponent[] components = null;
        Csm_IOM_F_HardwareComponent[] iomF_Components = null;
        Csm_IOM_S_HardwareComponent[] iomS_Components = null;
        CsmDiskDriveHardwareComponent[] diskDriveComponents = null;

        // Read once at the start. Each verification below turns force mode off only when this was
        // true, and turns it back on afterwards.
        boolean forceFlag = Utility.inForceMode();

        try {

            try {

                if (!lock(false)) {
                    System.out.println("Error: Unable to lock array for update.");
                    throw new CSMArrayException("lock() failed");
                }
            } catch (UnknownHostException e) {
                Utility.printStackTrace(e);
                throw new CSMArrayException(e.getMessage());
            } catch (StoradeException e) {
                Utility.printStackTrace(e);
                throw new CSMArrayException(e.getLocalizedMessage());
            }

            Utility.print_debug(">>>lock done");

            CSMAnalyzer csmAnalyzer = new CSMAnalyzer(this);

            // Analyzing and updating IOM-F precedes all other controller updates
            cancel.setWaitForCompletionMsg("Wait for analysis of IOM-F to complete ...");
            iomF_Components = csmAnalyzer.analyze_IOM_F();
            set_IOM_F_HardwareComponents(iomF_Components);
            if (cancel.isCancelInProgress()) return;

            cancel.setWaitForCompletionMsg("Wait for update of IOM-F to complete ...");
            // Reads back the same array that set_IOM_F_HardwareComponents() stored just above.
            iomF_Components = get_IOM_F_Components();
            update_IOM_F(iomF_Components);
            if (cancel.isCancelInProgress()) return;

            cancel.setWaitForCompletionMsg("Wait for the process of verifying that the IOM-F component is operating at the expected baseline level ...");
            // The verification runs with force mode off. A non-null result is then printed as a
            // notice that the component is still not at baseline.
            if (forceFlag)  Utility.setForceMode(false);
            // This result stays in a local, so the stored field still holds the analysis from
            // before the update.
            iomF_Components = csmAnalyzer.analyze_IOM_F();
            if (iomF_Components != null) {
                Utility.print_debug("... ... Notice: IOM-F firmware version is not operating at the expected baseline level.");
                System.out.println("Notice: IOM-F firmware version is not operating at the expected baseline level.");
            } else {
                Utility.print_debug("... ... IOM-F is operating at the expected baseline level.");
            }
            if (forceFlag)  Utility.setForceMode(true);

            // Analyzing and updating IOM-S precedes all other controller updates
            if (cancel.isCancelInProgress()) return;
            cancel.setWaitForCompletionMsg("Wait for analysis of IOM-S to complete ...");
            iomS_Components = csmAnalyzer.analyze_IOM_S();
            set_IOM_S_HardwareComponents(iomS_Components);
            if (cancel.isCancelInProgress()) return;

            cancel.setWaitForCompletionMsg("Wait for update of IOM-S to complete ...");
            iomS_Components = get_IOM_S_Components();
            update_IOM_S(iomS_Components);
            if (cancel.isCancelInProgress()) return;

            cancel.setWaitForCompletionMsg("Wait for the process of verifying that the IOM-S component is operating at the expected baseline level ...");
            if (forceFlag)  Utility.setForceMode(false);
            iomS_Components = csmAnalyzer.analyze_IOM_S();
            if (iomS_Components != null) {
                Utility.print_debug("... ... Notice: IOM-S firmware version is not operating at the expected baseline level.");
                System.out.println("Notice: IOM-S firmware version is not operating at the expected baseline level.");
            } else {
                Utility.print_debug("... ... IOM-S is operating at the expected baseline level.");
            }
            if (forceFlag)  Utility.setForceMode(true);

            // Analyzing and updating Disk Drives precedes all other Controller update
            if (cancel.isCancelInProgress()) return;

            // When disk updates are off, this whole block is skipped.
            // diskDriveHardwareComponentList keeps whatever an earlier analyze() stored.
            if (updateDiskDrives()) {
               cancel.setWaitForCompletionMsg("Wait for analysis of disk drives to complete ...");
               diskDriveComponents = csmAnalyzer.analyzeDiskDrives();
               setDiskDriveHardwareComponents(diskDriveComponents);  
               if (cancel.isCancelInProgress()) return;

               cancel.setWaitForCompletionMsg("Wait for update of disk drives to complete ...");
               diskDriveComponents = getDiskDriveComponents();
               updateDiskDrives(diskDriveComponents);
               if (cancel.isCancelInProgress()) return;

               cancel.setWaitForCompletionMsg("Wait for the process of verifying that all the disk drives are operating at the expected baseline level ...");
               if (forceFlag)  Utility.setForceMode(false);
               diskDriveComponents = csmAnalyzer.analyzeDiskDrives();
               if (diskDriveComponents != null) {
                   Utility.print_debug("... ... Notice: All disk drives are not operating at the expected baseline level.");
                   System.out.println("Notice: All disk drives are not operating at the expected baseline level.");
               } else {
                   Utility.print_debug("... ... All disk drives are  operating at the expected baseline level.");
               }
               if (forceFlag)  Utility.setForceMode(true);
               if (cancel.isCancelInProgress()) return;
            }

            cancel.setWaitForCompletionMsg("Wait for analysis of CRM-F to complete ...");
            components = csmAnalyzer.analyze_CRM_F();
            set_CRM_F_Components(components);
            if (cancel.isCancelInProgress()) return;

            cancel.setWaitForCompletionMsg("Wait for analysis of CRM-F-NVSRAM to complete ...");
            Csm_CRM_F_NVSRAM crm_f_nvsram = csmAnalyzer.analyze_CRM_F_NVSRAM();
            set_CRM_F_NVSRAMHardwareComponent(crm_f_nvsram);
            if (cancel.isCancelInProgress()) return;

            // Both flags read the fields set from the two analyses just above, before any CRM-F
            // update has run.
            if (is_CRM_F_UpdateRequired() && is_CRM_F_NVSRAMUpdateRequired()) {
                cancel.setWaitForCompletionMsg("Wait for update of CRM-F and CRM-F-NVSRAM to complete ...");
            } else {
                cancel.setWaitForCompletionMsg("Wait for update of CRM-F to complete ...");
            }
            // update_CRM_F() returns at once when the stored list is null, so the verification
            // below still runs in that case.
            components = get_CRM_F_Components();
            update_CRM_F(components);
            if (cancel.isCancelInProgress()) return;

            // These flags still reflect the pre-update analysis, because the verification results
            // are kept only in locals.
            if (is_CRM_F_UpdateRequired() && is_CRM_F_NVSRAMUpdateRequired()) {
                cancel.setWaitForCompletionMsg("Wait for the process of verifying that the CRM-F and CRM-F-NVSRAM components are operating at the expected baseline level ...");
            } else {
                cancel.setWaitForCompletionMsg("Wait for the process of verifying that the CRM-F component is operating at the expected baseline level ...");
            }
            if (forceFlag)  Utility.setForceMode(false);
            components = csmAnalyzer.analyze_CRM_F();
            if (components != null) {
                Utility.print_debug("... ... Notice: CRM-F firmware version is not operating at the expected baseline.");
                System.out.println("Notice: CRM-F firmware version is not operating at the expected baseline level.");
            } else {
                Utility.print_debug("... ... CRM-F is operating at the expected baseline level.");
            }
            // NVSRAM is verified here only when both parts needed updating. update_CRM_F()
            // reported that case as one request covering both.
            if (is_CRM_F_UpdateRequired() && is_CRM_F_NVSRAMUpdateRequired()) {
                crm_f_nvsram = csmAnalyzer.analyze_CRM_F_NVSRAM();
                if (crm_f_nvsram != null) {
                    Utility.print_debug("... ... Notice: CRM-F-NVSRAM image is not at the expected baseline level.");
                    System.out.println("Notice: CRM-F-NVSRAM image is not at the expected baseline level.");
                } else {
                    Utility.print_debug("... ... CRM-F-NVSRAM image is at the expected baseline level.");
                }
            }

            if (forceFlag)  Utility.setForceMode(true);
            if (cancel.isCancelInProgress()) return;

            // Runs only when CRM-F firmware needed nothing but its NVSRAM did. For example, if the
            // analysis gave CRM-F null and NVSRAM non-null, update_CRM_F() returned at once and
            // this block loads the NVSRAM. When both or neither were needed, it is skipped.
            if (!is_CRM_F_UpdateRequired() && is_CRM_F_NVSRAMUpdateRequired()) {

                // CRM-F update not required, so we need to check if CRM_F_NVSRAM update is required.
                cancel.setWaitForCompletionMsg("Wait for analysis of CRM-F-NVSRAM to complete ...");
                // Re-analyzed before loading, and the fresh result replaces the stored one that
                // update_CRM_F_NVSRAM() is given.
                crm_f_nvsram = csmAnalyzer.analyze_CRM_F_NVSRAM();
                set_CRM_F_NVSRAMHardwareComponent(crm_f_nvsram);
                if (cancel.isCancelInProgress()) return;

                cancel.setWaitForCompletionMsg("Wait for update of CRM-F-NVSRAM to complete ...");
                crm_f_nvsram = get_CRM_F_NVSRAMComponent();
                update_CRM_F_NVSRAM(crm_f_nvsram);
                if (cancel.isCancelInProgress()) return;

                cancel.setWaitForCompletionMsg("Wait for the process of verifying that the CRM-F-NVSRAM component is operating at the expected baseline level ...");
                if (forceFlag)  Utility.setForceMode(false);
                crm_f_nvsram = csmAnalyzer.analyze_CRM_F_NVSRAM();
                if (crm_f_nvsram != null) {
                    Utility.print_debug("... ... Notice: CRM-F-NVSRAM image is not at the expected baseline level.");
                    System.out.println("Notice: CRM-F-NVSRAM image is not at the expected baseline level.");
                } else {
                    Utility.print_debug("... ... CRM-F-NVSRAM image is at the expected baseline level.");
                }
                if (forceFlag) Utility.setForceMode(true);
                if (cancel.isCancelInProgress()) return;
            }

        } finally {

            // A verification that throws leaves force mode off; it is restored here.
            if (forceFlag)  Utility.setForceMode(true);
            try { 
                cancel.setWaitForCompletionMsg("Interrupt detected ..."); 
                // Called even when lock() failed. A StoradeException here is only printed, so an
                // exception from the update itself still reaches the caller.
                unLock(false);
                Utility.print_debug(">>>unlock done");
            } catch (StoradeException e) { 
                System.out.println(e.getLocalizedMessage());
            } 
        }
    }

    /**
     * A null list means no CRM-F update and returns at once. Otherwise it loads the firmware,
     * activates the staged image, then waits through monitorProgress() for the baseline's CRM-F
     * version, in that order.
     */
    private void update_CRM_F(Csm_CRM_F_HardwareComponent[] components) throws CSMArrayException {

        Update_CRM_F_Firmware updateCRM_F_Firmware = null;

        if (components == null) {
            Utility.print_debug("INFO: Controllers (CRM-F) are not required to be updated.");
            return;
        }
        try {

            // Only the printed message depends on the NVSRAM flag; the same three calls run either
            // way.
            if (is_CRM_F_NVSRAMUpdateRequired()) {
                System.out.println("... Servicing request to update CRM-F and CRM-F-NVSRAM");
            } else {
                System.out.println("... Servicing request to update CRM-F");
            }
            updateCRM_F_Firmware = new Update_CRM_F_Firmware(this);
            Utility.print_debug("... ... Calling loadControllerFirmware()");
            updateCRM_F_Firmware.loadControllerFirmware(components);
            Utility.print_debug("... ... Calling activateStagedControllerFirmware()");
            updateCRM_F_Firmware.activateStagedControllerFirmware();
            Utility.print_debug("... ... Calling monitorProgress()");
            updateCRM_F_Firmware.monitorProgress(getBaseLine().getVersion("CRM-F"));
            if (is_CRM_F_NVSRAMUpdateRequired()) {
                System.out.println("... Completed request to update CRM-F and CRM-F-NVSRAM");
            } else {
                System.out.println("... Completed request to update CRM-F");
            }

        } catch(Exception e) {
            Utility.print_debug("Error detected servicing request to update CRM-F");
            throw new CSMArrayException(e.getMessage());
        }
    }

    /**
     * A null result means nothing to load. Otherwise it loads the NVSRAM image and waits through
     * monitorProgress() for the baseline's CRM-F-NVSRAM version.
     */
    private void update_CRM_F_NVSRAM(Csm_CRM_F_NVSRAM crm_f_nvsram) throws CSMArrayException {
 
        Update_CRM_F_NVSRAM updateCRM_F_NVSRAM = null;

        if (crm_f_nvsram == null) {
            Utility.print_debug("INFO: Controller (CRM-F) NVSRAM image is not required to be updated.");
            return;
        }
        try {

            System.out.println("... Servicing request to update CRM-F-NVSRAM");
            updateCRM_F_NVSRAM = new Update_CRM_F_NVSRAM(this);
            Utility.print_debug("... ... Calling loadControllerNVSRAM()");
            updateCRM_F_NVSRAM.loadControllerNVSRAM(crm_f_nvsram);
            Utility.print_debug("... ... Calling monitorProgress()");
            updateCRM_F_NVSRAM.monitorProgress(getBaseLine().getVersion("CRM-F-NVSRAM"));
            System.out.println("... Completed request to update CRM-F-NVSRAM");

        } catch(Exception e) {
            Utility.print_debug("Error detected servicing request to update CRM-F-NVSRAM");
            throw new CSMArrayException(e.getMessage());
        }
    }

    /**
     * A null list skips the update. Only the load call is made here, with no separate monitoring
     * step, and any failure is wrapped with its message only.
     */
    private void update_IOM_F(Csm_IOM_F_HardwareComponent[] components) throws CSMArrayException {
   
        Update_IOM_F_Firmware updateIOM_F_Firmware = null;

        if (components == null) {
            Utility.print_debug("INFO: FC IO Modules (IOM-F) are not required to be updated.");
            return;
        }
        try {

            System.out.println("... Servicing request to update IOM-F");
            updateIOM_F_Firmware = new Update_IOM_F_Firmware(this);
            Utility.print_debug("... ... Calling load_IOM_F_Firmware()");
            updateIOM_F_Firmware.load_IOM_F_Firmware(components);
            System.out.println("... Completed request to update IOM-F");

        } catch(Exception e) {
            Utility.print_debug("Error detected servicing request to update IOM-F");
            throw new CSMArrayException(e.getMessage());
        }
    }


    /**
     * Same shape as update_IOM_F(): a null list skips the update, one load call does the work, and
     * failures keep only their message.
     */
    private void update_IOM_S(Csm_IOM_S_HardwareComponent[] components) throws CSMArrayException {
        
        Update_IOM_S_Firmware updateIOM_S_Firmware = null;

        if (components == null) {
            Utility.print_debug("INFO: SATA IO Modules (IOM-S) are not required to be updated.");
            return;
        }
        try {
  
            System.out.println("... Servicing request to update IOM-S");
            updateIOM_S_Firmware = new Update_IOM_S_Firmware(this);
            Utility.print_debug("... ... Calling load_IOM_S_Firmware()");
            updateIOM_S_Firmware.load_IOM_S_Firmware(components);
            System.out.println("... Completed request to update IOM-S");

        } catch(Exception e) {
            Utility.print_debug("Error detected servicing request to update IOM-S");
            throw new CSMArrayException(e.getMessage());
        }
    }

    /**
     * Asks the updater which drive sets to process, splits them into batches, and runs the
     * download steps on each batch in turn. A failure in any batch stops the remaining batches and
     * is wrapped as a CSMArrayException.
     */
    private void updateDiskDrives(CsmDiskDriveHardwareComponent[] components) throws CSMArrayException {
   
        UpdateDiskDriveFirmware updateDiskDriveFirmware = null;

        Vector<SymbolApiDiskDriveSet[]> vectorOfSymbolApiDriveSetArrays = new Vector<SymbolApiDiskDriveSet[]>();
        Vector<SymbolApiDiskDriveSet> vectorOfSymbolApiDriveSet = new Vector<SymbolApiDiskDriveSet>();

        SymbolApiDiskDriveSet[] setOfDrivesToBeUpdated = null;

        if (components == null) {
            Utility.print_debug("INFO: There are no disk drives that need to be updated.");
            return;
        }
        try {
 
            updateDiskDriveFirmware = new UpdateDiskDriveFirmware(this);
            Utility.print_debug("... ... getSetOfDrivesToProcess()");
            // The later loops read .length on this array, so a null return ends up as a wrapped
            // exception. An empty array gives no batches and no output.
            setOfDrivesToBeUpdated = updateDiskDriveFirmware.getSetOfDrivesToProcess(components);
            
            // group the drive sets into batches of at most 4
            for (int i = 0; i < setOfDrivesToBeUpdated.length; i++) { 
                vectorOfSymbolApiDriveSet.addElement(setOfDrivesToBeUpdated[i]);
                // A batch is closed after every fourth set. For example, 10 sets give batches of
                // 4, 4 and 2: closed at i = 3 and i = 7, then the two left over are flushed at the
                // last index.
                if (((i + 1) % 4) == 0) { 
                    vectorOfSymbolApiDriveSetArrays.addElement(
                        vectorOfSymbolApiDriveSet.toArray(new SymbolApiDiskDriveSet[0])); 
                    vectorOfSymbolApiDriveSet = new Vector<SymbolApiDiskDriveSet>(); 
                } 
                if ((i + 1) == setOfDrivesToBeUpdated.length) { 
                    // The size check stops an empty batch being added when the count is an exact
                    // multiple of 4. With 8 sets, the batch closed at i = 7 already emptied the
                    // vector.
                    if (vectorOfSymbolApiDriveSet.size() > 0) { 
                        vectorOfSymbolApiDriveSetArrays.addElement(
                            vectorOfSymbolApiDriveSet.toArray(new SymbolApiDiskDriveSet[0])); 
                    } 
                } 
            } 

            // Each batch runs start download, send images, update images, then monitor progress,
            // in that order. The next batch starts only after monitorProgress() returns.
            for (int k = 0; k < vectorOfSymbolApiDriveSetArrays.size(); k++) {

                setOfDrivesToBeUpdated = vectorOfSymbolApiDriveSetArrays.elementAt(k);

                System.out.println("... Servicing request to update disk drives (" + listOfDriveTypes(setOfDrivesToBeUpdated) + ").");
                Utility.print_debug("... ... Calling startDownloadProcess() for set " + (k + 1));
                updateDiskDriveFirmware.startDownloadProcess(setOfDrivesToBeUpdated);  
                Utility.print_debug("... ... Calling sendDriveFirmwareImages() for set " + (k + 1));
                updateDiskDriveFirmware.sendDriveFirmwareImages(setOfDrivesToBeUpdated);
                Utility.print_debug("... ... Calling updateFirmwareImages() for set " + (k + 1));
                updateDiskDriveFirmware.updateFirmwareImages();
                Utility.print_debug("... ... Calling monitorProgress() for set " + (k + 1));
                updateDiskDriveFirmware.monitorProgress();
                System.out.println("... Completed request to update disk drives (" + listOfDriveTypes(setOfDrivesToBeUpdated) + ").");
            }
	    
        } catch(Exception e) {
            Utility.print_debug("Error detected servicing request to update disk drives.");
            throw new CSMArrayException(e.getMessage());
        }
    }

    //---------------------------------------------------
    //  Control Module Hardware Components 
    //
    //
    Csm_CRM_F_HardwareComponent[] get_CRM_F_Components() {
        // The package-private getters return the stored fields themselves, so callers and this
        // object share the same arrays.
        return crm_f_HardwareComponentList;
    }

    Csm_CRM_F_NVSRAM get_CRM_F_NVSRAMComponent() {
        return crm_f_nvsram;
    }

    //---------------------------------------------------
    // IO Module Hardware Components 
    //
    Csm_IOM_F_NVSRAM get_IOM_F_NVSRAMComponent() {
        return iom_f_nvsram;
    }

    Csm_IOM_S_NVSRAM get_IOM_S_NVSRAMComponent() {
        return iom_s_nvsram;
    }

    Csm_IOM_F_HardwareComponent[] get_IOM_F_Components() {
        return iom_f_HardwareComponentList;
    }

    Csm_IOM_S_HardwareComponent[] get_IOM_S_Components() {
        return iom_s_HardwareComponentList;
    }

    //---------------------------------------------------
    // Disk Drive Components 
    //
    CsmDiskDriveHardwareComponent[] getDiskDriveComponents() {
        return diskDriveHardwareComponentList;  
    }

    //---------------------------------------------------
    // Control Module does it require update 
    //
    public boolean is_CRM_F_UpdateRequired() {
        // Only null means no update. An empty array still counts as required, and the same holds
        // for each check below.
        if (crm_f_HardwareComponentList != null) {
            return true;
        }
        return false;
    }
  
    public boolean is_CRM_F_NVSRAMUpdateRequired() {
        if (crm_f_nvsram != null) {
            return true;
        }
        return false;
    }

    //---------------------------------------------------
    // IO Module does it require update 
    //
    public boolean is_IOM_F_NVSRAMUpdateRequired() {
        if (iom_f_nvsram != null) {
            return true;
        }
        return false;
    }

    public boolean is_IOM_S_NVSRAMUpdateRequired() {
        if (iom_s_nvsram != null) {
            return true;
        }
        return false;
    }

    public boolean is_IOM_F_UpdateRequired() {
        if (iom_f_HardwareComponentList != null) {
            return true;
        }
        return false;
    }

    public boolean is_IOM_S_UpdateRequired() {
        if (iom_s_HardwareComponentList != null) {
            return true;
        }
        return false;
    }

    //---------------------------------------------------
    // Disk Drive does it require update 
    //
    public boolean isDiskDriveUpdateRequired() {
        if (diskDriveHardwareComponentList != null) {
            return true;
        }
        return false;
    }
 
    //---------------------------------------------
    // Does the array have any devices that require
    // updating? 
    public boolean anyDevicesToBeUpdated() 
    {
        // Returns false only when every stored result is null, and disk drives either need nothing
        // or are not enabled. For example, if only disk drives need an update but
        // setUpdateDiskDrives(true) was never called, the result is false.
        if (is_CRM_F_UpdateRequired() == false && 
            is_CRM_F_NVSRAMUpdateRequired() == false && 
            is_IOM_F_UpdateRequired() == false && 
            is_IOM_F_NVSRAMUpdateRequired() == false && 
            is_IOM_S_UpdateRequired() == false && 
            is_IOM_S_NVSRAMUpdateRequired() == false && 
           (isDiskDriveUpdateRequired() == false || updateDiskDrives() == false)) {

            return false;
        }
        return true;
    }

    //----------------------------------------------------
    // return a string containing a list of drive types in
    // an array of SymbolApiDiskDriveSet types
    public String listOfDriveTypes(SymbolApiDiskDriveSet[] setOfDrivesToBeUpdated) {
        
        // Joins each set's trimmed type with single spaces and drops the trailing one. For
        // example, types "X " and "Y" give "X Y", and an empty array gives "".
        String ret = "";
        for (int i=0;i < setOfDrivesToBeUpdated.length;i++) {
            ret += setOfDrivesToBeUpdated[i].getType().trim() + " ";
        }
        Utility.print_debug("... ... listOfDriveTypes is returning \"" + ret.trim() + "\"");
        return ret.trim();
    }
}
