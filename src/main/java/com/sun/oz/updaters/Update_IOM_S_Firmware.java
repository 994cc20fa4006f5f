/*
 * Updates the firmware of IOM-S modules (represented as Esm objects) on a CSMArray. For each
 * module that has a tray reference, the list method sends every image type the baseline names to
 * the array, in chunks of at most 32768 bytes, through SYMbolClient.loadESMFirmware. It then polls
 * the array's object graph until that module reports the baseline IOM-S version. The retry loops
 * depend on the inherited flags shouldRetry and retryDownload. These methods only set those flags
 * to true, so each loop ends either by an exception or by a change made elsewhere, such as in
 * setReturnCode or by loadESMFirmware, which receives this updater. Every image opens its own
 * connection and file, and both are released in a finally block.
 */
package com.sun.oz.updaters;

import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.devices.Csm_IOM_S_HardwareComponent;
import com.sun.oz.util.SYMbolClient;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.ESMFirmwareUpdateDescriptor;
import devmgr.versioned.symbol.Esm;
import devmgr.versioned.symbol.FirmwareUpdateDescriptor;
import devmgr.versioned.symbol.Location;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.ProcedureTimeout;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SYMbolAPIClientV1;
import devmgr.versioned.symbol.Tray;

import java.io.RandomAccessFile;

/**
 * Adds the IOM-S image sequence, chunked transfer and version polling on top of the inherited
 * baseline, csmArray and retry state.
 */
public class Update_IOM_S_Firmware extends CSMUpdater {

    /*
     *  ------------------------------------------------------------------------
     *	Constants
     *  ------------------------------------------------------------------------
     */


    final static int HEADER_LENGTH_OFFSET = 0;

    /**
     * ----------------------------------------------------------------------- 
     * IOM_S_Updater Constructor.
     *
     * {@code csm} - array to be updated
     * ----------------------------------------------------------------------- 
     */
    public Update_IOM_S_Firmware(CSMArray csm) {
        super(csm);
    }

    /*
     *  ------------------------------------------------------------------------
     *  Load the IOM_S firmware onto every IOM_S that has a tray reference
     *  ------------------------------------------------------------------------
     */
    public ReturnCode load_IOM_S_Firmware(Csm_IOM_S_HardwareComponent[] IOMSs) throws CSMArrayException {
        // Stays null when the array is empty or no module has a tray reference; otherwise it holds
        // the code from the last module loaded.
        ReturnCode rc = null;

        for (int i = 0; i < IOMSs.length; i++) {
            // A module without a tray reference cannot be addressed in the descriptor, so it is
            // skipped; a tray ID of -1 only changes the debug message.
            if (IOMSs[i].getTrayRef() == null) {
                if (IOMSs[i].getTrayID() != -1) {
                    Utility.print_debug("Not necessary to update Esm" + IOMSs[i].getTrayID() + "." + IOMSs[i].getSlotID());
                } else {
                    Utility.print_debug("Not necessary to update Esm does not have a Tray-Reference.");
                }
            } else {
                // Loading and then polling run one module at a time, and a CSMArrayException from
                // either call stops the remaining modules.
                rc = load_IOM_S_Firmware(IOMSs[i]);
                monitorProgress(IOMSs[i]);
                System.out.println("... ... Completed update IOM-S " + IOMSs[i].getTrayID() + "." + IOMSs[i].getSlotID());
            } // end else
        } // end for
        // Only the last updated module's code is returned; earlier failures have already surfaced
        // as exceptions.
        return rc;
    }

    /*
     *  ------------------------------------------------------------------------
     *  Send each IOM_S firmware image listed in the baseline to the IOM_S
     *  ------------------------------------------------------------------------
     */
    public ReturnCode load_IOM_S_Firmware(Csm_IOM_S_HardwareComponent IOM) throws CSMArrayException {
        // Declared outside the image loop so the finally block can close the file after each
        // image.
        RandomAccessFile in = null;
        long filelength = 0;
        int segment_size = 0;
        int amount_sent = 0;
        ReturnCode rc = null;
        String IOMSFilename = null;

        SYMbolAPIClientV1 client = null;

        //
        // Images are sent to the IOM-S card in this order.
        //
        String image_type[] = {
            "IOM-S",
            "IOM-S-NVSRAM",
            "IOM-S-BOOT",
            "IOM-S-SELFTEST",
            "IOM-S-CSB"
        };

        // Repeat for each image type
        // 1.  IOM-S
        // 2.  IOM-S-NVSRAM
        // 3.  IOM-S-BOOT
        // 4.  IOM-S-SELFTEST
        // 5.  IOM-S-CSB
        for (int i = 0; i < image_type.length; i++) {
            // Each image has its own try, so an error in any image is reported, wrapped in a
            // CSMArrayException and ends the whole method after cleanup.
            try {

                try {
                    // An image type the baseline cannot supply is skipped rather than treated as
                    // an error, and no success message is printed for it.
                    IOMSFilename = baseline.getImage(image_type[i]);
                } catch (Exception exc) {
                    Utility.print_debug("Could not open " + image_type[i] + " image. Continuing with next file");
                    continue;
                }
                in = new RandomAccessFile(IOMSFilename, "r");

                // Reset for each image; each pass of the outer while resends the whole image from
                // the first chunk.
                retryDownload = true;
                retryDownloadCounter = 0;
                while (retryDownload) {

                    // Rewinds the file so a full retry reads the image from the start again.
                    in.seek(0);

                    // With an offset of 0 the whole file is sent, and its full length is the size
                    // reported to the array.
                    int headeroffset = HEADER_LENGTH_OFFSET;

                    // Create an instance of FirmwareUpdateDescriptor
                    // The FirmwareUpdateDescriptor is used in the call to loadESMFirmware descriptor
                    // 
                    // The FirmwareUpdateDescriptor contains the byte array segment
                    // of the firmware being downloaded.
                    FirmwareUpdateDescriptor firmwareUpdateDescriptor = new FirmwareUpdateDescriptor();

                    // Create an instance of ESMFirmwareUpdateDescriptor

                    // The ESMFirmwareUpdateDescriptor is also used in the call to loadESMFirmware()
                    ESMFirmwareUpdateDescriptor esmFDescriptor = new ESMFirmwareUpdateDescriptor();

                    // this will specify the ESM by the trayRef.
                    esmFDescriptor.setTrayRef(IOM.getTrayRef());

                    // The ESMFirmwareUpdateDescriptor contains the FirmwareUpdateDescriptor

                    // Set the firmwareUpdateDescriptor.fireware_version from the baseline file
                    if (image_type[i].equals("IOM-S")) {
                        // Only the main IOM-S image carries the baseline version string; the other
                        // images leave the descriptor's version unset.
                        firmwareUpdateDescriptor.setFirmwareVersion(baseline.getVersion("IOM-S").getBytes());
                    }

                    // For example, a 100000-byte file gives a total size and stream size of
                    // 100000.
                    filelength = in.length() - headeroffset;
                    firmwareUpdateDescriptor.setTotalSize(new Long(filelength).intValue());
                    firmwareUpdateDescriptor.setNumberOfFiles(1); //number of firmware files = 1
                    firmwareUpdateDescriptor.setSizeOfStream(new Long(filelength).intValue()); //length of byte array
                    // Both counters restart at zero so chunk offsets begin at 0 on every full
                    // retry.
                    amount_sent = 0;
                    segment_size = 0;

                    // Start reading after the header
                    in.seek(headeroffset);

                    // Allocate buffer for the firmware image chunk - at most 32 KB (32,768)
                    long remaining_amount = filelength - (amount_sent + segment_size);
                    byte b[];

                    // The first buffer is the smaller of 32768 and the image size. A 100000-byte
                    // image is sent as 32768, 32768, 32768 and 1696 bytes.
                    if (remaining_amount >= 32768) {
                        b = new byte[32768];
                    } else {
                        b = new byte[(int) (remaining_amount)];
                    }

                    // A fresh authorized connection is made for each image or full retry, before
                    // the first chunk is sent.
                    client = csmArray.connect();
                    authorize(client, csmArray.getPassword());
                    Utility.print_debug("... ... Start to send SATA IO Module firmware image " + image_type[i]);
                    Utility.print_debug("... ... Initial amount of bytes to send : " + remaining_amount);
                    while (remaining_amount > 0) {
                        // Adds the previous chunk's size before reading the next one, so each
                        // offset equals the bytes already sent: 0, 32768, 65536, 98304 in the
                        // 100000-byte example.
                        amount_sent += segment_size;

                        // Pass the appropriate segment of the firmware image ..
                        segment_size = in.read(b);
                        // read returns -1 at end of file, so a file shorter than its reported
                        // length ends the transfer with an error.
                        if (segment_size <= 0) {
                            throw new Exception("Error - Unexpected EOF detected processing file: " + IOMSFilename + "\n");
                        } else {
                            // The same descriptor object is reused for every chunk; only its chunk
                            // bytes and offset change.
                            firmwareUpdateDescriptor.setFirmwareChunkImage(b);
                            firmwareUpdateDescriptor.setOffset(amount_sent);

                            esmFDescriptor.setFirmwareUpdateDescriptor(firmwareUpdateDescriptor);
                        }

                        // Retry state is reset per chunk, so retries resend only the current
                        // chunk.
                        shouldRetry = true;
                        retryCounter = 0;

                        while (shouldRetry) {

                            // Reconnects if the connection dropped since the previous call, for
                            // example after a disconnect made for retryDownload.
                            if (csmArray.isConnected() == false) {
                                client = csmArray.connect();
                                authorize(client, csmArray.getPassword());
                            }

                            // The numeric result goes to setReturnCode; this loop leaves only once
                            // shouldRetry has been cleared outside this method.
                            rc = SYMbolClient.loadESMFirmware(csmArray, client, esmFDescriptor, this);
                            setReturnCode(rc.getValue());
                            Utility.print_debug("... ... Return from calling  setReturnCode()");
                            if (shouldRetry) {
                                try {
                                    Utility.print_debug("... ... ... Should Retry Download FW to IOM-S ... ... ...");
                                } // End try
                                catch (Exception e) {
                                    // Continue
                                } // End Exception block
                                // For return value 29 the connection is closed and reopened before
                                // the same chunk is resent.
                                if (rc.getValue() == 29) {
                                    try {

                                        // Reconnect, closing the old connection first
                                        // if it is still open.
                                        if (csmArray.isConnected()) {
                                            csmArray.disconnect();
                                        }// end if
                                        client = csmArray.connect();
                                        authorize(client, csmArray.getPassword());
                                    } catch (Exception e) {
                                    }
                                }

                            } // end if

                            // When a full retry is requested, the connection is closed here; the
                            // outer loop then restarts the image once the chunk loop exits.
                            if (retryDownload) {
                                try {
                                    Utility.print_debug("... ... ... Should Retry full Download for ESM ... ... ...");
                                } // End try
                                catch (Exception e) {
                                } // End Exception block
                                try {

                                    // Verify that the socket connection is still alive
                                    // before making a disconnect call  
                                    if (csmArray.isConnected()) {
                                        csmArray.disconnect();
                                    }// end if
                                } catch (Exception e) {
                                }
                            } //end if
                        }// end while
                        //  Reset the remaining amount after one iteration thru the loop
                        remaining_amount = filelength - (amount_sent + segment_size);
                        // After the last chunk the remaining amount is 0, so a zero-length buffer
                        // is made and the chunk loop ends.
                        if (remaining_amount >= 32768) {
                            b = new byte[32768];
                        } else {
                            b = new byte[(int) (remaining_amount)];
                        }
                        Utility.print_debug("... ... Total firmware size: " + Long.toString(filelength) + " bytes     Sent: " + Integer.toString((amount_sent + segment_size)) + " bytes     Segment Size: " + Integer.toString(segment_size) + " bytes");
                        // Any value other than 1 aborts the transfer; debug mode only changes how
                        // much detail the message shows.
                        if (rc.getValue() != 1) {

                            Utility.reportReturnCodeError("Loading IOM-S Firmware Image", rc.getValue());
                            if (Utility.getDebugMode()) {
                                throw new Exception("Error in executing SYMbolAPI command loadESMFirmware (ReturnCode = " + (new Integer(rc.getValue())) + ")");
                            } else {
                                throw new Exception("Error detected loading IOM-S firmware image.");
                            }
                        }
                    }// end while
                } // end while
            } catch (Exception e) {
                String errorMessage = "";
                // RPCError gets an extra line because it comes from the connection layer rather
                // than from the file or the transfer.
                if (e instanceof RPCError) {
                    errorMessage = "Caught exception: " + e.getMessage() + "\n" + "Could not connect to array.\n";
                } else {
                    errorMessage = "Caught exception: " + e.getMessage() + "\n";
                }

                System.out.println(errorMessage);

                Utility.printStackTrace(e);
                // Rethrowing stops the remaining images, and the caller's module loop as well.
                throw (new CSMArrayException(errorMessage));

            } finally {
                // client is not reset between images, so once set it triggers a disconnect after
                // every later image too.
                try {
                    // Disconnect if a connection was made
                    if (client != null) {
                        csmArray.disconnect();
                    }// end if
                } catch (Exception e) {
                }
                try {
                    // in also keeps its value across images; if a later image is skipped, the
                    // previous file is closed again.
                    if (in != null) {
                        in.close();
                    }// end if
                } catch (Exception e) {
                }
            } // end finally

            // Reached only after every chunk of this image was accepted; skipped image types
            // continue before this point.
            Utility.print_debug("... ... The SATA IO Module firmware image " + image_type[i] + " was successfully updated.");
        } // end for
        // Returns the code of the last chunk of the last image sent, or null if every image type
        // was skipped.
        return rc;
    }

    /*# ------------------------------------------------------------------------------
      # This method polls the array periodically to determine if the new software
      # version has been installed on the IOM-S.  The software install is considered
      # to have succeeded if the IOM-S software version matches the one in the
      # baseline file.
      # ------------------------------------------------------------------------------
      */
    public void monitorProgress(final Csm_IOM_S_HardwareComponent IOM) throws CSMArrayException {

        // Verify that the correct versions are installed, wait as needed
        boolean versionsMatch = false;
        Esm esm = null;
        boolean found = false;
        // Counts only the waits made inside the polling loop; the initial 30-second pause and the
        // RPC timeouts are not included.
        int elapsed_seconds = 0;
        Tray tray = null;
        Location location = null;
        // Only matters in force mode, where a match on the first poll gets a longer pause.
        boolean first_iteration = true;
        ObjectBundle objectBundle = null;
        SYMbolAPIClientV1 client = null;
       
        try {
            // Gives the module time to start installing before the first object graph is read.
            Thread.sleep(30000);

            client = csmArray.connect();

            // Polls at most 10 times; without a match the loop ends and the method reports
            // failure.
            for (int i = 0; i < 10; i++) {
                try {
                    // get the current object graph & check the version

                    client.setTimeout(new ProcedureTimeout().getProcTimeout(40));
                    // Each fetch uses a 40-unit procedure timeout, so a stalled array fails this
                    // poll instead of blocking.
                    objectBundle = client.getObjectGraph();

                } catch (Exception e) {
                    // On a failed fetch, the method disconnects, waits 60 seconds, reconnects and
                    // tries once more; the 60 seconds are counted only if that second fetch
                    // succeeds.
                    try {
                        Utility.print_debug("... ... Disconnect from array.");
                        csmArray.disconnect();
                        Utility.print_debug("... ... Socket Connect detected ... wait 60 seconds");
                        Thread.sleep(60000);

                        Utility.print_debug("... ... Create new connection to array");
                        client = csmArray.connect();

                        Utility.print_debug("... ... Get object graph for the array");
                        try {
                            client.setTimeout(new ProcedureTimeout().getProcTimeout(40));
                            objectBundle = client.getObjectGraph();
                            elapsed_seconds += 60;
                        } catch (NullPointerException nExcep) {
                            // Could not connect to array.
                            throw (new Exception("Caught exception: Cannot connect to array."));
                        } // End try
                    } catch (Exception exc) {
                        System.out.println("ERROR: " + exc.getMessage());
                        // Skips the version check for this poll; the next poll starts at once,
                        // without the usual 30-second wait.
                        continue;
                    } // End Exception block

                }

                // Finds the module by matching the tray's ID and the slot against the module's
                // tray and slot IDs, not by the tray reference.
                Esm[] esmObject = objectBundle.getComponentBundle().getEsm();
                found = false;

                for (int j = 0; j < esmObject.length; j++) {
                    esm = esmObject[j];
                    location = esm.getPhysicalLocation();
                    // Esms whose tray is not found in the graph are skipped.
                    tray = Utility.findTray(objectBundle, location.getTrayRef());
                    if ((tray != null) && (tray.getTrayId() == IOM.getTrayID())) {
                        if (location.getSlot() == IOM.getSlotID()) {
                            found = true;
                            break;
                        }// end if
                    }// end if
                }// end for

                if (found) {
                    // In force mode a match still waits, 120 seconds if it came on the first poll
                    // and 30 seconds otherwise, before success is declared.
                    if (Utility.inForceMode()) {
                        // A match means string equality between the baseline IOM-S version and the
                        // reported version.
                        if (baseline.getVersion("IOM-S").compareTo(esm.getSoftwareVersion()) == 0) {
                            Utility.print_debug("... ... IOM-S " + tray.getTrayId() + "." + location.getSlot() + " is now at version " + esm.getSoftwareVersion());
 
                            if (first_iteration) {
                                Utility.print_debug("... ... ... Pausing 2 minutes to simulate the wait period required to update IOM-S firmware");
                                Thread.sleep(120000);
                            } else {
                                Thread.sleep(30000);
                            }// end if
                            versionsMatch = true;
                            break;
                        }// end if
                        else {
                            // Sleep for 30 seconds
                            Utility.print_debug("... ... Wait 30 seconds before verifying that array");
                            Utility.print_debug("... ... IOM-S " + tray.getTrayId() + "." + location.getSlot() + " is now at version " + esm.getSoftwareVersion());

                            // Each mismatch adds 30 seconds, so 10 mismatches report 300 seconds
                            // in the failure message.
                            Thread.sleep(30000);
                            elapsed_seconds += 30;
                            // Cleared after the first mismatch, so a later match gets the shorter
                            // 30-second pause.
                            first_iteration = false;
                        }
                    } // end if
                    else { // not in force mode
                        // Outside force mode a match is accepted at once, with no further wait.
                        if (baseline.getVersion("IOM-S").compareTo(esm.getSoftwareVersion()) == 0) {
                            Utility.print_debug("... ... IOM-S " + tray.getTrayId() + "." + location.getSlot() + " is now at version " + esm.getSoftwareVersion());
                            Utility.print_debug("... ... IOM-S " + tray.getTrayId() + "." + location.getSlot() + " update is completed " + "successfully.");
                            versionsMatch = true;
                            break;
                        }
                        else {
                            // Sleep for 30 seconds
                            Utility.print_debug("... ... Wait 30 seconds before verifying that array");
                            Utility.print_debug("... ... IOM-S " + tray.getTrayId() + "." + location.getSlot() + " is now at version " + esm.getSoftwareVersion());

                            Thread.sleep(30000);
                            elapsed_seconds += 30;
                        }
                    } // end if

                } //end if
                else {
                    // A module missing from the graph does not sleep, so the next poll follows
                    // immediately.
                    Utility.print_debug("... ... ... Can not find the IOM-S " + IOM.getTrayID() + "." + IOM.getSlotID());
                } // end else

            }// end for

            // Reached after 10 polls without a match.
            if (!versionsMatch) {
                throw (new Exception("Unable to verify that the array was installed "
                        + " with the new firmware (" + baseline.getVersion("IOM-S") + ") within "
                        + elapsed_seconds + " seconds"));
            }

        }// end try
        catch (Exception e) {
            String errorMessage = "";
            if (e instanceof RPCError) {
                errorMessage = "Caught exception: " + e.getMessage() + "\n" + "Could not connect to array.\n";
            } else {
                errorMessage = "Caught exception: " + e.getMessage() + "\n";
            }

            System.out.println(errorMessage);
            Utility.printStackTrace(e);
            // Wrapped the same way as load errors, so the caller's module loop stops.
            throw (new CSMArrayException(errorMessage));

        } // end try
        finally {
            try {
                // Disconnect if a connection was made
                if (client != null) {
                    // Runs whenever connect returned a client, even after a failed poll.
                    csmArray.disconnect();
                }// end if
            } catch (Exception e) {
            }
        }
    }// end method monitorProgress
}
