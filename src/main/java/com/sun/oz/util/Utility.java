/*
 * Static helpers used across the package: byte-by-byte comparison of reference tokens, lookup of a
 * Tray or Drive in an ObjectBundle by matching that token, debug-gated console output, a table
 * that turns a numeric return code into a message, and formatting of byte arrays as dotted
 * fixed-width decimal. findTray and findDrive both scan the bundle's array and call rawCompare on
 * each entry's token, returning the first match or null. The only shared state is two static
 * flags: debug decides whether print_debug and the printStackTrace overloads write anything, while
 * force is only stored and reported for callers. bytesToString relies on toTwoDigit to pad or trim
 * each byte to a fixed width.
 */
package com.sun.oz.util;

import devmgr.versioned.symbol.Drive;
import devmgr.versioned.symbol.DriveRef;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.Tray;
import devmgr.versioned.symbol.TrayRef;

/** A general class for miscellaneous methods */
public class Utility {
    /**
     * Process-wide switch, read through getDebugMode; while it is false, print_debug and both
     * printStackTrace overloads produce no output. It starts false, so nothing diagnostic is
     * printed until setDebugMode(true) is called.
     */
    private static boolean debug = false;
    /**
     * Process-wide flag that this class only stores and returns through setForceMode and
     * inForceMode; nothing in this class behaves differently because of it, so its effect lies
     * entirely with the callers that read it.
     */
    private static boolean force = false;

    /** Compare the actual contents; no shortcuts */
    public static boolean rawCompare (byte[] ba1, byte[] ba2) {
        // The length check makes a size mismatch an immediate false and also ensures the loop
        // below never indexes past the end of ba2. A null argument throws NullPointerException
        // here because .length is dereferenced; two empty arrays skip the loop and compare equal.
        if (ba1.length != ba2.length) return false;
        // Walks the positions in order and stops at the first differing byte, so {1,2,3} against
        // {1,2,4} checks two matching bytes and returns false at index 2.
        for (int i = 0; i < ba1.length; i++) {
            if (ba1[i] != ba2[i]) return false;
        }
        // Reached only when the lengths match and every byte matched; this exact equality is what
        // findTray and findDrive use to identify an object by its reference token.
        return true;
    }

    /**
     * Linear search of the bundle's trays for the one whose TrayRef token has exactly the same
     * bytes as tr's token. Returns the first such tray, or null when none matches. ob and tr must
     * be non-null, and every tray must carry a TrayRef with a token, or a NullPointerException is
     * thrown during the scan.
     */
    public static Tray findTray (ObjectBundle ob, TrayRef tr) {
        // The requested token is fetched once and reused both for the label and for every
        // comparison in the scan.
        byte[] token = tr.getRefToken();
        // getTray supplies the candidates; a bundle with no trays skips the loop and returns null
        // after printing the debug messages.
        Tray[] trays = ob.getTray();
        // This label is used only in debug messages. Each byte is appended as signed decimal with
        // no separator, so the token {1, 2, 3} becomes "123". Distinct tokens can give the same
        // label ({1, 23} and {12, 3} both give "123"), so it is not an identifier. It is built
        // even when debug mode is off.
        String tokenLabel = "";

        for (int i = 0; i < token.length; i++) {
            tokenLabel = tokenLabel + token[i];
        }

        // Reports the label and the number of candidate trays; print_debug drops the line unless
        // debug mode is on, but the string is concatenated either way.
        print_debug ("... ...   Looking for tray " + tokenLabel +" among the " + trays.length + " trays...");
        for (int t = 0; t < trays.length; t++) {
            // Each tray's own reference token is fetched and compared byte by byte with the
            // requested one; because the scan runs from index 0 upward, an earlier tray in the
            // array wins if two trays carry the same token.
            byte[] tref = trays[t].getTrayRef().getRefToken();
            if (Utility.rawCompare (tref, token)) {
                // The found message is printed before returning, so with debug on each lookup ends
                // with exactly one found line or one could-not-match line.
                print_debug ("... ...   Found match for " + tokenLabel);
                return trays[t];
            }
        }
        print_debug ("... ...   !!! Could not match " + tokenLabel + " to tray, returning null");
        // Null is the only signal of a failed lookup, so callers must check the result before
        // dereferencing it.
        return null;
    }

    /**
     * Uses the same token-matching search as findTray, applied to the bundle's drives, but prints
     * nothing and builds no label. Returns the first drive whose DriveRef token equals dr's token,
     * or null when none does or the drive array is empty. As in findTray, null arguments or a
     * drive without a DriveRef cause a NullPointerException.
     */
    public static Drive findDrive (ObjectBundle ob, DriveRef dr) {
        byte[] token = dr.getRefToken();
        // getDrive supplies the candidates in bundle order, which decides the winner if two drives
        // carry identical tokens.
        Drive[] drives = ob.getDrive();

        for (int d = 0; d < drives.length; d++) {
            // rawCompare returns false at once on a length mismatch, so tokens of different sizes
            // never match, even when one is a prefix of the other.
            byte[] dref = drives[d].getDriveRef().getRefToken();
            if (rawCompare (dref, token)) return drives[d];
        }
        // Reached when the array is empty or no token matched; callers must treat null as "not
        // found".
        return null;
    }

    /**
     * Single gate for diagnostic text: writes s and a line separator to standard output only when
     * the static debug flag is set; otherwise the message is discarded. Callers build the string
     * before the call, so the cost of concatenation is paid whether or not anything is printed.
     */
    public static void print_debug (String s) {
        // Goes through getDebugMode rather than the field, as the printStackTrace overloads do, so
        // every debug check uses the same accessor. A null s is printed as the text null by
        // println rather than throwing.
        if (Utility.getDebugMode() == true) System.out.println (s);
        return;
    }

    /**
     * Because the flag is static, this setting applies to every later call to print_debug,
     * getDebugMode and both printStackTrace overloads anywhere in the process; there is no
     * per-caller or per-thread setting.
     */
    public static void setDebugMode (boolean b) {
        debug = b;
    }

    /**
     * Accessor used by every debug-gated method in this class; returns false until
     * setDebugMode(true) has been called.
     */
    public static boolean getDebugMode () { return debug; }

    /**
     * Records the force flag for later inForceMode calls; this class takes no other action on it,
     * and the value persists for the process until changed.
     */
    public static void setForceMode (boolean f) {
        force = f;
    }

    /**
     * Read-only view of the force flag; returns false until setForceMode(true) is called.
     */
    public static boolean inForceMode () {
        return force;
    }

    /** print stack trace on exceptions if in debug mode */
    public static void printStackTrace (Exception e) {
        // Throwable.printStackTrace writes to standard error while print_debug writes to standard
        // output, so when both streams share a console, traces and debug lines can appear out of
        // order relative to each other.
        if (getDebugMode ()) e.printStackTrace();
    }

    /** print stack trace on errors if in debug mode */
    public static void printStackTrace (Error e) {

        // Mirrors the Exception overload for the Error branch of Throwable; the compiler chooses
        // between the two by the argument's static type, and both print only while debug mode is
        // on.
        if (getDebugMode ()) e.printStackTrace();
    }

    /**
     * Turns a numeric return code into its fixed message and prints two lines to standard output
     * whether or not debug mode is on: one naming the operation, one giving the code and its text.
     * For example, the operation "creating volume" with rc 10 prints Error detected while
     * "creating volume" followed by Return code 10 : "Volume does not exist". Nothing is returned
     * or thrown, so the caller decides whether to continue.
     */
    public static void reportReturnCodeError (String operation, int rc) {
        // The empty starting value is never printed, because every path through the switch,
        // default included, assigns resulttext before the output lines.
        String resulttext = "";

        // Codes 0 through 268 each have their own case with no gaps. The break after each
        // assignment stops the switch from falling through and overwriting the message with the
        // next case's text.
        switch (rc) {
            // The method prints whatever code it receives, so code 0, which describes an
            // uninitialized value, and code 1, which reports success, still appear under the Error
            // detected heading; no code is filtered out before printing.
            case 0 : resulttext = "Value when an object has not been initialized";
                     break;
            case 1 : resulttext = "Operation completed successfully";
                     break;
            case 2 : resulttext = "Operation failed";
                     break;
            case 3 : resulttext = "Operation failed due to resource contention";
                     break;
            case 4 : resulttext = "Operation failed due to invalid parameterization";
                     break;
            case 5 : resulttext = "Controller memory is in short supply";
                     break;
            case 6 : resulttext = "Drive does not exist";
                     break;
            case 7 : resulttext = "Drive is not unassigned";
                     break;
            case 8 : resulttext = "No hot spares were assigned";
                     break;
            case 9 : resulttext = "Not all of the requested spares were assigned";
                     break;
            case 10 : resulttext = "Volume does not exist";
                     break;
            case 11 : resulttext = "Volume is reconfiguring";
                     break;
            case 12 : resulttext = "Must be dual active to perform operation";
                     break;
            case 13 : resulttext = "Operation must be performed by alt controller";
                     break;
            case 14 : resulttext = "Operation running in background";
                     break;
            case 15 : resulttext = "Procedure is not implemented";
                     break;
            case 16 : resulttext = "Volume is reserved";
                     break;
            case 17 : resulttext = "Volume is dead";
                     break;
            case 18 : resulttext = "Internal target error";
                     break;
            case 19 : resulttext = "General configuration request error";
                     break;
            case 20 : resulttext = "Inter-controller communications failure";
                     break;
            case 21 : resulttext = "Volume not ready, format in progress";
                     break;
            case 22 : resulttext = "Request failed because alternate is removed";
                     break;
            case 23 : resulttext = "Cache synchronization has failed";
                     break;
            case 24 : resulttext = "The download file was invalid";
                     break;
            case 25 : resulttext = "Illegal request - legacy constraint";
                     break;
            case 26 : resulttext = "Illegal request - resource constraint";
                     break;
            case 27 : resulttext = "Unable to read/write NVRAM";
                     break;
            case 28 : resulttext = "Failure in flashing the firmware";
                     break;
            case 29 : resulttext = "Authentication failed - bad auth parameter";
                     break;
            case 30 : resulttext = "Authentication failed - incorrect password";
                     break;
            case 31 : resulttext = "Memory parity error on controller";
                     break;
            case 32 : resulttext = "Invalid ControllerRef";
                     break;
            case 33 : resulttext = "Invalid VolumeGroupRef";
                     break;
            case 34 : resulttext = "Invalid VolumeRef";
                     break;
            case 35 : resulttext = "Invalid DriveRef";
                     break;
            case 36 : resulttext = "Invalid FreeExtentRef";
                     break;
            case 37 : resulttext = "Volume is offline";
                     break;
            case 38 : resulttext = "Volume is not optimal";
                     break;
            case 39 : resulttext = "Internal mode sense failed";
                     break;
            case 40 : resulttext = "Segment size was invalid";
                     break;
            case 41 : resulttext = "Cache block size was invalid";
                     break;
            case 42 : resulttext = "Demand flush threshold was invalid";
                     break;
            case 43 : resulttext = "Demand flush amount was invalid";
                     break;
            case 44 : resulttext = "Label was invalid";
                     break;
            case 45 : resulttext = "Cache flush modifier was invalid";
                     break;
            case 46 : resulttext = "Read ahead multiplier was invalid";
                     break;
            case 47 : resulttext = "Invalid reconstruction priority";
                     break;
            case 48 : resulttext = "Invalid media scan period";
                     break;
            case 49 : resulttext = "Invalid tray position length";
                     break;
            case 50 : resulttext = "Invalid region ID";
                     break;
            case 51 : resulttext = "Invalid preferred fibre ID";
                     break;
            case 52 : resulttext = "Invalid encryption routine";
                     break;
            case 53 : resulttext = "Invalid RAID level";
                     break;
            case 54 : resulttext = "DriveRefList was too large or too small";
                     break;
            case 55 : resulttext = "No hot spares were assigned";
                     break;
            case 56 : resulttext = "Not all of the requested spares were assigned";
                     break;
            case 57 : resulttext = "Cluster or host label, or host port ID already exists";
                     break;
            case 58 : resulttext = "Illegal (empty) label";
                     break;
            case 59 : resulttext = "Cluster, host, or host port ref invalid";
                     break;
            case 60 : resulttext = "Illegal (empty) host port name";
                     break;
            case 61 : resulttext = "Nonexistent volume sent to create mapping";
                     break;
            case 62 : resulttext = "Attempt to create mapping on taken LUN";
                     break;
            case 63 : resulttext = "Maximum # of mappings per volume already existed";
                     break;
            case 64 : resulttext = "Mapping ref invalid";
                     break;
            case 65 : resulttext = "Mapping create failed due to no host ports";
                     break;
            case 66 : resulttext = "Image was successfully transferred";
                     break;
            case 67 : resulttext = "totalSize field was too large";
                     break;
            case 68 : resulttext = "offset field was invalid";
                     break;
            case 69 : resulttext = "Attempt to overrun buffer";
                     break;
            case 70 : resulttext = "chunkSize field was invalid";
                     break;
            case 71 : resulttext = "totalSize field was invalid";
                     break;
            case 72 : resulttext = "NVRAM says download is not permitted";
                     break;
            case 73 : resulttext = "Unable to spawn a task";
                     break;
            case 74 : resulttext = "Unable to transfer volumes during firmware download";
                     break;
            case 75 : resulttext = "Invalid controller state (i.e. PASSIVE) for download";
                     break;
            case 76 : resulttext = "Can't reconfigure cache during firmware download";
                     break;
            case 77 : resulttext = "Firmware download is already in progress";
                     break;
            case 78 : resulttext = "Drive is not optimal";
                     break;
            case 79 : resulttext = "Drive is removed";
                     break;
            case 80 : resulttext = "List of drives contains duplicate entries";
                     break;
            case 81 : resulttext = "DCE request exceeds limit of additional drives";
                     break;
            case 82 : resulttext = "Number of drives specified is not valid for request";
                     break;
            case 83 : resulttext = "The drive specified in the DCE request is too small";
                     break;
            case 84 : resulttext = "DRM request requires larger volume capacity";
                     break;
            case 85 : resulttext = "Requesting more volumes than the max allowed";
                     break;
            case 86 : resulttext = "new Storage Partition mapping request is the UTM lun";
                     break;
            case 87 : resulttext = "One or more spares assigned was too small to spare all drives";
                     break;
            case 88 : resulttext = "Not all of the requested spares were assigned, but some that were are to small";
                     break;
            case 89 : resulttext = "Cannot create a new partition, since storage Partitions are disabled, or there are too many";
                     break;
            case 90 : resulttext = "Parity scan is already in progress";
                     break;
            case 91 : resulttext = "Invalid SAFE ID";
                     break;
            case 92 : resulttext = "Invalid SAFE Key (digest)";
                     break;
            case 93 : resulttext = "Unsupported capability code";
                     break;
            case 94 : resulttext = "Invalid SAFE version";
                     break;
            case 95 : resulttext = "Cannot create an unmapped volume, since storage partitions are disabled";
                     break;
            case 96 : resulttext = "A firmware download to a drive failed";
                     break;
            case 97 : resulttext = "A firmware download to an ESM card failed";
                     break;
            case 98 : resulttext = "Firmware download to tray (ESMs) failed for one ESM, so versions mismatch";
                     break;
            case 99 : resulttext = "Existing volume conflicts with attempt to set UTM volume";
                     break;
            case 100 : resulttext = "A volume must exist to perform the operation";
                     break;
            case 101 : resulttext = "Authentication failed - couldn't read password";
                     break;
            case 102 : resulttext = "Unable to create host, port or cluster because a table is full";
                     break;
            // Messages are fixed text: names and values such as MAX_HOST_TYPES and 0xF1 are
            // printed exactly as written and are not resolved or substituted by this method.
            case 103 : resulttext = "Attempt to modify host type dependent values for regionId 0xF1";
                     break;
            case 104 : resulttext = "Host index must be between 0 and (MAX_HOST_TYPES - 1)";
                     break;
            case 105 : resulttext = "The volume can be accessed from another mapping already";
                     break;
            case 106 : resulttext = "Can't delete the utm lun mapping if the command came on that utm";
                     break;
            case 107 : resulttext = "The supplied lun value was out of range";
                     break;
            case 108 : resulttext = "The maximum number of utm mappings has been exceeded";
                     break;
            case 109 : resulttext = "Runtime Diagnostics read test failed";
                     break;
            case 110 : resulttext = "Runtime Diagnostics passed, but source link is down";
                     break;
            case 111 : resulttext = "Runtime Diagnostics write test failed";
                     break;
            case 112 : resulttext = "Runtime Diagnostics data loopback test failed";
                     break;
            case 113 : resulttext = "Runtime Diagnostics request timed out";
                     break;
            case 114 : resulttext = "Runtime Diagnostics already in progress";
                     break;
            case 115 : resulttext = "Alternate controller is not available for Runtime Diagnostics";
                     break;
            case 116 : resulttext = "Error trying to send Runtime Diagnostics ICON message to alt";
                     break;
            case 117 : resulttext = "Error encountered before Runtime Diagnostics issued";
                     break;
            case 118 : resulttext = "Mode must be Active/Active to run diagnostics";
                     break;
            case 119 : resulttext = "Invalid test ID for Runtime Diagnostics tests";
                     break;
            case 120 : resulttext = "Unable to obtain drive number for Runtime Diagnostics tests";
                     break;
            case 121 : resulttext = "Unable to obtain mode select lock";
                     break;
            case 122 : resulttext = "Unable to configure diagnostic volume";
                     break;
            case 123 : resulttext = "No cache memory is available";
                     break;
            case 124 : resulttext = "The controller must be quiesced to run diagnostics";
                     break;
            case 125 : resulttext = "UTM must be enabled to run diagnostics";
                     break;
            case 126 : resulttext = "Can go Active/Passive Mode with AVT enabled";
                     break;
            case 127 : resulttext = "Fibre Channel port name doesn't match that of any host port";
                     break;
            case 128 : resulttext = "Duplicate Volume to LUN Mapping to the same partition";
                     break;
            case 129 : resulttext = "Exceeded max snapshots per base volume limit";
                     break;
            case 130 : resulttext = "Exceeded max snapshots per storage array";
                     break;
            case 131 : resulttext = "Cannot create snapshot of this base volume";
                     break;
            case 132 : resulttext = "Snapshot is not available (base/repos missing)";
                     break;
            case 133 : resulttext = "Snapshot is not disabled (cannot recreate)";
                     break;
            case 134 : resulttext = "Snapshot feature is disabled";
                     break;
            case 135 : resulttext = "Delete failed because repository offline";
                     break;
            case 136 : resulttext = "Delete failed because repository reconfiguring";
                     break;
            case 137 : resulttext = "Delete failed because rollback in progress";
                     break;
            case 138 : resulttext = "Attempt to exceed max volumes per group";
                     break;
            case 139 : resulttext = "interpretVolumeRef returned WWN of Ghost instead of SSID";
                     break;
            case 140 : resulttext = "Repository volume has been removed";
                     break;
            case 141 : resulttext = "Label specified for repository is invalid";
                     break;
            case 142 : resulttext = "Label specified for snapshot is invalid";
                     break;
            case 143 : resulttext = "Rollback priority value not between 0 and 4";
                     break;
            case 144 : resulttext = "Warning threshold not 0-100";
                     break;
            case 145 : resulttext = "Cannot map this volume via SPM";
                     break;
            case 146 : resulttext = "Cannot format this volume";
                     break;
            case 147 : resulttext = "Destination is not fibre";
                     break;
            case 148 : resulttext = "Repository size < minimum";
                     break;
            case 149 : resulttext = "Repository volume is failed, cant perform operation";
                     break;
            case 150 : resulttext = "Base volume is failed, can't perform operation";
                     break;
            case 151 : resulttext = "Base volume offline";
                     break;
            case 152 : resulttext = "Base volume is formatting, cannot create snapshot";
                     break;
            case 153 : resulttext = "Mirroring MetadataVolume is not present";
                     break;
            case 154 : resulttext = "Remote Mirroring feature is disabled";
                     break;
            case 155 : resulttext = "There are Mirrors (Pri. or Sec.) on the array";
                     break;
            case 156 : resulttext = "Remote Mirroring feature is not activated";
                     break;
            case 157 : resulttext = "Exceeded max mirrors per storage array";
                     break;
            case 158 : resulttext = "Base volume for a potential Mirror was invalid";
                     break;
            case 159 : resulttext = "The volume is not a MirrorProxyVolume";
                     break;
            case 160 : resulttext = "Specified metadata volume already exists";
                     break;
            case 161 : resulttext = "Attempted to delete a metadata volume with missing children";
                     break;
            case 162 : resulttext = "Attempted to delete a metadata volume with offline children";
                     break;
            case 163 : resulttext = "Attempted to delete a metadata volume with reconfiguring children";
                     break;
            case 164 : resulttext = "Local role change failed";
                     break;
            case 165 : resulttext = "Remote role change failed";
                     break;
            case 166 : resulttext = "Local role change";
                     break;
            case 167 : resulttext = "Only the local Mirror relationship was deleted";
                     break;
            case 168 : resulttext = "There are no Mirror Candidates on the array.";
                     break;
            case 169 : resulttext = "Max Mirrors exceeded on the remote array";
                     break;
            case 170 : resulttext = "Feature is disabled on the remote array";
                     break;
            case 171 : resulttext = "Metadata Volume is not present on the remote array";
                     break;
            case 172 : resulttext = "Tried to deregister an unregistered metadata client";
                     break;
            case 173 : resulttext = "Invalid cfg generation number of the remote array";
                     break;
            case 174 : resulttext = "Local Mirror's role changed even though it was not forced";
                     break;
            case 175 : resulttext = "Remote Mirror's role changed but the local Mirror's role did not change";
                     break;
            case 176 : resulttext = "There was an SPM error";
                     break;
            case 177 : resulttext = "Authentication failed on the remote";
                     break;
            case 178 : resulttext = "Remote array has different version of RVM than local array";
                     break;
            case 179 : resulttext = "There was an error on the remote array";
                     break;
            case 180 : resulttext = "Transport error between local array and remote array";
                     break;
            case 181 : resulttext = "Could not enable/disable host port 2";
                     break;
            case 182 : resulttext = "Mirror has to be Primary for start sync cmd";
                     break;
            case 183 : resulttext = "Secondary vol is not promote-able";
                     break;
            case 184 : resulttext = "Primary vol is not demote-able";
                     break;
            case 185 : resulttext = "Cannot delete mirror repository volume directly";
                     break;
            case 186 : resulttext = "Remote Volume started the volume deletion process - disallowed";
                     break;
            case 187 : resulttext = "RVM feature is not allowed on this platform";
                     break;
            case 188 : resulttext = "Invalid TrayRef";
                     break;
            case 189 : resulttext = "Not all related volumes are deleted";
                     break;
            // This message is printed in full inside the quotes with no wrapping or truncation,
            // like every other entry, so very long texts appear as a single console line.
            case 190 : resulttext = "An attempt was made to create a LUNMapping for an SA controlled element using the LUN value associated with the default utm element using the LUN value associated with the default utm mapping";
                     break;
            case 191 : resulttext = "Copy priority not between 0 and 4";
                     break;
            case 192 : resulttext = "Reference was not to a volume copy";
                     break;
            case 193 : resulttext = "Change of copy attributes failed";
                     break;
            case 194 : resulttext = "Cannot perform operation on copy because copy is active (in progress, failed or pending)";
                     break;
            case 195 : resulttext = "Cannot perform operation on copy because copy is inactive(halted, complete)";
                     break;
            case 196 : resulttext = "Source volume not valid";
                     break;
            case 197 : resulttext = "Target volume not valid";
                     break;
            case 198 : resulttext = "Source volume is missing";
                     break;
            case 199 : resulttext = "Target volume is missing";
                     break;
            case 200 : resulttext = "Source volume ref was invalid";
                     break;
            case 201 : resulttext = "Target volume ref was invalid";
                     break;
            case 202 : resulttext = "Source volume was not optimal or degraded";
                     break;
            case 203 : resulttext = "Target volume was not optimal";
                     break;
            case 204 : resulttext = "Source volume undergoing reconfiguration";
                     break;
            case 205 : resulttext = "Target volume undergoing reconfiguration";
                     break;
            case 206 : resulttext = "Capacity of target must be >= capacity of source";
                     break;
            case 207 : resulttext = "Target volume is already a target in another volume copy";
                     break;
            case 208 : resulttext = "Maximum volume copies per array exceeded";
                     break;
            case 209 : resulttext = "Source volume has a reservation";
                     break;
            case 210 : resulttext = "Target volume has a reservation";
                     break;
            case 211 : resulttext = "Source volume formatting";
                     break;
            case 212 : resulttext = "Target volume formatting";
                     break;
            case 213 : resulttext = "Copy Start Failed";
                     break;
            case 214 : resulttext = "Copy Stop Failed";
                     break;
            case 215 : resulttext = "Volume Copy feature is disabled";
                     break;
            case 216 : resulttext = "Operation not permitted due to volume write lock";
                     break;
            case 217 : resulttext = "Cannot reconfigure volume";
                     break;
            case 218 : resulttext = "The controller's in lockout mode due to excessive authentication failures";
                     break;
            case 219 : resulttext = "Volume has a persistent reservation";
                     break;
            case 220 : resulttext = "An attempt to delete persistent reservation registrations failed";
                     break;
            case 221 : resulttext = "There is no battery in the configuration";
                     break;
            case 222 : resulttext = "Battery is not present";
                     break;
            case 223 : resulttext = "The channel has no drives or trays";
                     break;
            case 224 : resulttext = "Operation not allowed from Secondary array";
                     break;
            case 225 : resulttext = "Attempted DRM to RAID0 on volume group that requires RAID1 or better";
                     break;
            case 226 : resulttext = "Source volume's routing device has a capacity of 0";
                     break;
            case 227 : resulttext = "Invalid command to define or change LUN mapping due to host-LUN restriction";
                     break;
            case 228 : resulttext = "Invalid command to move a LUN mapping due to host-LUN restriction";
                     break;
            case 229 : resulttext = "Invalid command to define or change host type due to host-LUN restriction";
                     break;
            case 230 : resulttext = "Invalid command to move a host port due to host-LUN restriction";
                     break;
            case 231 : resulttext = "Cannot download in-compatible firmware to storage array";
                     break;
            case 232 : resulttext = "The mirror has already been suspended";
                     break;
            case 233 : resulttext = "The local repository volume needs to be upgraded to the new format";
                     break;
            case 234 : resulttext = "The remote repository volume needs to be upgraded to the new format";
                     break;
            case 235 : resulttext = "An attempt was made to delete a ghost volume with unreadable sectors";
                     break;
            case 236 : resulttext = "Test succeeded with recovered timeouts";
                     break;
            case 237 : resulttext = "Test succeeded with delayed responses";
                     break;
            case 238 : resulttext = "Test could not start";
                     break;
            case 239 : resulttext = "Command to remote LUN timed out";
                     break;
            case 240 : resulttext = "Channel to remote array/LUN is failed";
                     break;
            case 241 : resulttext = "RVM network could not be accessed";
                     break;
            case 242 : resulttext = "Remote LUN not found on remote network";
                     break;
            case 243 : resulttext = "Remote LUN not permitting login";
                     break;
            case 244 : resulttext = "Remote LUN login failed";
                     break;
            case 245 : resulttext = "Greater than max allowed sample times requested";
                     break;
            case 246 : resulttext = "Quiescence or suspension in progress";
                     break;
            case 247 : resulttext = "The volume is not a RemoteVolume";
                     break;
            case 248 : resulttext = "Start-of-Day processing is in progress";
                     break;
            case 249 : resulttext = "One or more drives in a drive list had an exception";
                     break;
            case 250 : resulttext = "A download set identifier was incorrect";
                     break;
            case 251 : resulttext = "Number of download sets exceeds max allowed";
                     break;
            case 252 : resulttext = "Not all data for all download sets was received";
                     break;
            case 253 : resulttext = "Request to Quiesce the system failed";
                     break;
            case 254 : resulttext = "File validation failed";
                     break;
            case 255 : resulttext = "Drive download halted by user";
                     break;
            case 256 : resulttext = "Drive download failed";
                     break;
            case 257 : resulttext = "Some drive download failed, some completed";
                     break;
            case 258 : resulttext = "Function no longer supported";
                     break;
            case 259 : resulttext = "Clearing unreadable sectors failed";
                     break;
            case 260 : resulttext = "Invalid command because a controller is in service mode";
                     break;
            case 261 : resulttext = "Invalid Drive";
                     break;
            case 262 : resulttext = "Dbm database error";
                     break;
            case 263 : resulttext = "AutoConfig started as a background task";
                     break;
            case 264 : resulttext = "AutoConfig is in progress";
                     break;
            case 265 : resulttext = "Unsupported LHA SATA ESM detected";
                     break;
            case 266 : resulttext = "Parity scan failed";
                     break;
            case 267 : resulttext = "Parity error repair failed";
                     break;
            case 268 : resulttext = "Media error repair failed";
                     break;
             // Any code outside 0 to 268, negative values included, gets a generic message that
             // embeds the number, so rc 300 gives unknown return code [300]; unexpected codes
             // therefore still produce output and never cause a failure.
             default : resulttext = "unknown return code [" + rc + "]";
        }

        // The operation text is wrapped in escaped double quotes; a null operation prints as null
        // inside the quotes, because string concatenation turns null into that text.
        System.out.println ("Error detected while \"" + operation + "\"");
        // The code is printed both as a number and through its message, so the raw value is still
        // visible in the unknown-code case, where the message only repeats it.
        System.out.println ("Return code " + rc + " : \"" + resulttext + "\"");
        return;
    }

    /**
     * Renders a byte array as dotted fixed-width decimal: each byte goes through toTwoDigit with
     * width 2, and the results are joined by '.', so {1, 20, 5} becomes "01.20.05". An empty array
     * gives an empty string, and a null array throws NullPointerException at ba.length.
     */
    public static String bytesToString (byte[] ba) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ba.length; i++) {
            // The separator is added before every element except the first, so the result never
            // has a leading or trailing dot.
            if (i > 0) sb.append ('.');
            // Each byte is widened to int with its sign kept, so the decimal text is the signed
            // value. Text longer than two characters is cut to its last two by toTwoDigit; for
            // example, 123 becomes "23".
            sb.append (toTwoDigit (ba[i], 2));
        }
        return sb.toString();
    }

    /**
     * Returns exactly maxWidth characters taken from the decimal form of x. Shorter text is
     * left-padded with '0', and longer text keeps only its last maxWidth characters. With maxWidth
     * 2, 7 gives "07", 42 gives "42" and 123 gives "23". The width comes from maxWidth and is not
     * fixed at two.
     */
    public static String toTwoDigit (int x, int maxWidth) {
        StringBuffer sb = new StringBuffer();
        // Integer.toString keeps a minus sign, so the sign counts as one of the characters that
        // are padded or trimmed.
        String f = Integer.toString (x);
        while (sb.length() + f.length() < maxWidth) sb.append ('0');
        // start is the index of the first character kept. It is 0 when the text fits; otherwise it
        // is the length minus maxWidth, which drops the leading excess. For 123 with width 2,
        // start is 1 and the copy loop takes '2' then '3'.
        int start = 0;
        if (f.length() > maxWidth) start = f.length() - maxWidth;
        while (sb.length() < maxWidth) sb.append (f.charAt(start++));
        // When the text fits, the padding loop adds exactly maxWidth minus its length zeros, so
        // the copy loop takes the whole text and stops at maxWidth. With a maxWidth of 0 or less,
        // neither loop runs and an empty string is returned.
        return sb.toString();
    }

}
