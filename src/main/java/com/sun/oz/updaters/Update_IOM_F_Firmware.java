/*
 * Pushes the IOM-F firmware image from the baseline to each FC IO module over a SYMbol connection,
 * then polls the array until the module reports the baseline version. The array-wide
 * load_IOM_F_Firmware skips modules without a tray reference and, for each other module, calls the
 * single-module loader and then monitorProgress, so modules are flashed and verified one at a
 * time. The single-module loader reads the image file in chunks of up to 32768 bytes and sends
 * each chunk in a descriptor tagged with its byte offset. Retries depend on the inherited
 * shouldRetry and retryDownload flags. Both methods wrap any failure in a CSMArrayException and
 * disconnect from the array in their finally blocks.
 */
package com.sun.oz.updaters;

import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.devices.Csm_IOM_F_HardwareComponent;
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
 * Relies on the inherited csmArray, baseline and retry fields of CSMUpdater, since none of them
 * are declared in this class.
 */
public class Update_IOM_F_Firmware extends CSMUpdater {

    /**
     * The offset, in bytes, at which reading of the firmware image starts
     */
    final static int HEADER_LENGTH_OFFSET = 0;

    /**
     * Creates a new <code>Update_IOM_F_Firmware</code>.
     * 
     * @param array <code>CSMArray</code> object representing array to update.
     */
    public Update_IOM_F_Firmware(CSMArray array) {
        super(array);
    }
 
    /**
     * Update the IO module firmware in all of the specified IO modules.
     * 
     * @param iomFHardWareComponents The IO modules to update.
     * @throws CSMArrayException Error encountered while executing CSMArray command.
     */
    public ReturnCode load_IOM_F_Firmware(
        Csm_IOM_F_HardwareComponent[] iomFHardWareComponents)
        throws CSMArrayException {

        // Stays null if no component has a tray reference, so callers can get null back even when
        // nothing failed.
        ReturnCode returnCode = null;

        Csm_IOM_F_HardwareComponent ioModule = null;
        
        for (int i = 0; i < iomFHardWareComponents.length; i++) {
            // A module without a tray reference cannot be addressed by the descriptor, so it is
            // only logged and skipped.
            if (iomFHardWareComponents[i].getTrayRef()
                == null) {
		// A tray ID of -1 means there is no usable tray/slot to print, so a generic message is
		// logged instead.
		if (iomFHardWareComponents[i].getTrayID() != -1) {
                    Utility.print_debug(
                        "Not necessary to update Esm"
                            + iomFHardWareComponents[i].getTrayID()
                            + "." 
                            + iomFHardWareComponents[i].getSlotID());
		}
		else
		{
                    Utility.print_debug(
                        "Not necessary to update Esm does not have a Tray-Reference.");
		}
            } else {
                ioModule = iomFHardWareComponents[i];

                // The load and the wait are run in sequence for each module, and any exception
                // stops the loop, so later modules are left unflashed.
                returnCode = load_IOM_F_Firmware(ioModule);
 
                monitorProgress(ioModule);
	        System.out.println("... ... Completed update IOM-F " 
				+ ioModule.getTrayID() + "." 
				+ ioModule.getSlotID());
           }
        }
        // Only the return code of the last module loaded is returned; earlier codes are
        // overwritten.
        return returnCode;
    }

    /**
     * Update the IO module firmware in the specified IO module.
     * 
     * @param component The IO module to update.
     * @throws CSMArrayException Error encountered while executing CSMArray command.
     */
    public ReturnCode load_IOM_F_Firmware(Csm_IOM_F_HardwareComponent component)
        throws CSMArrayException {

        // Stays 0, so both the descriptor sizes and the reads cover the whole file from its first
        // byte.
        int offset = 0;
        ReturnCode returnCode = null;
        SYMbolAPIClientV1 api = null;

        RandomAccessFile randomAccessFile = null;
        byte[] bytes = null;
        int bytesSent = 0;
        int numBytesInBuffer = 0;
        String imageFile = null;

        long imageLength = 0;
        long remainingLength = 0;
        try {
            imageFile =
                baseline.getImage("IOM-F");
            randomAccessFile = new RandomAccessFile(imageFile, "r");

            // Forces at least one pass of the download loop. This method never clears either retry
            // flag itself; the loops stop only when setReturnCode or loadESMFirmware (which
            // receives this updater) changes them, or when an exception is thrown.
            retryDownload = true;
            retryDownloadCounter = 0;

            while (retryDownload == true) {
                bytesSent = 0;
                // Each full-download pass rewinds the file and resets the counters, so a retried
                // download restarts from byte 0.
                randomAccessFile.seek(HEADER_LENGTH_OFFSET);
                offset = 0;
    
                FirmwareUpdateDescriptor fwUpdateDescriptor =
                    new FirmwareUpdateDescriptor();
                ESMFirmwareUpdateDescriptor esmFWUpdateDescriptor =
                    new ESMFirmwareUpdateDescriptor();
	    
                esmFWUpdateDescriptor.setTrayRef(component.getTrayRef());
                fwUpdateDescriptor.setFirmwareVersion(
                    baseline.getVersion("IOM-F").getBytes());

                // With offset 0, this is the full file length; the descriptor takes int sizes, so
                // the long is narrowed by intValue.
                imageLength =
                    randomAccessFile.length() - offset;

                fwUpdateDescriptor.setTotalSize(
                    new Long(imageLength).intValue());
                fwUpdateDescriptor.setNumberOfFiles(1);
                fwUpdateDescriptor.setSizeOfStream(
                    new Long(imageLength).intValue());

                numBytesInBuffer = 0;
                bytesSent = 0;

                randomAccessFile.seek(offset);
                // The first buffer is the smaller of the image length and 32768. For a zero-length
                // file the buffer is empty, the chunk loop is skipped, and null is returned.
                bytes = new byte[(imageLength >= 32768) ? 32768 : (int) imageLength];

                remainingLength =
                    imageLength - (bytesSent + numBytesInBuffer);
                
                // A fresh authorized connection is opened for each full-download pass.
                api = csmArray.connect();
		authorize(api, csmArray.getPassword()); 
              
                Utility.print_debug("... ... Start to send FC IO Module firmware"); 
                Utility.print_debug("... ... Initial amount of bytes to send : " + remainingLength);
            
                while (remainingLength > 0) {
                 // Adding the previous chunk's count before reading makes bytesSent the file
                 // offset of the chunk about to be read. For a 70000-byte image the offsets are 0,
                 // 32768 and 65536, with chunk sizes 32768, 32768 and 4464.
                 bytesSent =
                    bytesSent + numBytesInBuffer;
            
                 numBytesInBuffer =
                    randomAccessFile.read(bytes);
        
		 // read returns -1 only when the file ends before imageLength bytes were read, and that
		 // case goes to the EOF error below.
		 if( numBytesInBuffer > 0 )
		 {
                   // The whole array is passed as the chunk, which is why the buffer is resized to
                   // the remaining length before the last read.
                   fwUpdateDescriptor.setFirmwareChunkImage(
                        bytes);
                   fwUpdateDescriptor.setOffset(bytesSent);
        
                   esmFWUpdateDescriptor.setFirmwareUpdateDescriptor(
                        fwUpdateDescriptor);
		   // The same chunk is resent as long as shouldRetry stays true after the call; it is
		   // reset here so each chunk gets its own retry sequence.
		   shouldRetry = true;
		   retryCounter = 0;

		   while (shouldRetry == true) {
			// Reconnects before each attempt if an earlier attempt or the full-retry branch below
			// dropped the connection.
			if (csmArray.isConnected() == false) {
               			api =
                    		csmArray.connect();
			    	authorize(api, csmArray.getPassword());
		        }
        
			returnCode = SYMbolClient.loadESMFirmware(csmArray, api,
                        	esmFWUpdateDescriptor,
                        	this);
			// Hands the numeric result to the inherited setReturnCode, the only step in this loop
			// between the send and the checks of the two retry flags.
			setReturnCode(returnCode.getValue());
			Utility.print_debug("... ... Return from calling  setReturnCode()");

			if ( (shouldRetry == true) ) 
			{
				try {
					Utility.print_debug("... ... ... Should Retry same chunk download for ESM ... ... ...");
				}
				catch (Exception e) {
                                    // DO NOTHING
                                }

				// For return code 29, the connection is torn down and rebuilt before the same
				// chunk is resent; failures while reconnecting are ignored.
				if (returnCode.getValue() == 29) {
					try {
						if (csmArray.isConnected()) {
							csmArray.disconnect();
						}
			    			api = csmArray.connect();
						authorize(api, csmArray.getPassword());
					}
					catch (Exception e) {
                                            // DO NOTHING
                                        }
				}
			}

			if ( (retryDownload == true) ) 
			{
				try {
					Utility.print_debug("... ... ... Should Retry full Download for ESM ... ... ...");
				}
				catch (Exception e) {
                                    // DO NOTHING
                                }

				// Disconnecting here makes the next chunk attempt reconnect through the
				// isConnected check above.
				try {
					if (csmArray.isConnected()) {
						csmArray.disconnect();
					}
				}
				catch (Exception e) {
                                    // DO NOTHING
                                }
			}
		   }
                   // Summarize the downloading of fw file
                   remainingLength =
                        imageLength - (bytesSent + numBytesInBuffer);

                   if (remainingLength
                        >= 32768)
                    bytes =
                        new byte[32768];
                   else 
                    bytes =
                        new byte[(int) remainingLength];

                   Utility.print_debug("... ... Total firmware size: "
                   + Long.toString(imageLength)
                   + " bytes"
                   + "     Sent: "
                   + Integer.toString(bytesSent
                   + numBytesInBuffer)
                   + " bytes"
                   + "     Segment Size: "
                   + Integer.toString(numBytesInBuffer)
                   + " bytes");

                   // Any code other than 1 after the retry loop ends aborts the download. Only
                   // debug mode includes the numeric code in the message.
                   if (returnCode.getValue()
                   != 1) {
                    Utility.reportReturnCodeError("Loading IOM-F Firmware Image",
                   returnCode.getValue());
                    if (Utility.getDebugMode()) {
                        throw new Exception(
                   "Error in executing SYMbolAPI command loadESMFirmware (ReturnCode = "
                  + new Integer(returnCode.getValue()) + ")");
                    } else {
                        throw new Exception(
                   "Error detected loading IOM-F firmware image.");
                    }
                  }
		 }
		 else
		 {
		     throw new Exception(("Error - Unexpected EOF detected processing file: "
                 + imageFile) 
                 + "\n");
		 }
               }
              
            }     
        }
        catch (Exception e) {
            String msg = "";

            // RPCError failures get an extra note about the connection; every exception is
            // rethrown as CSMArrayException with the same message that is printed.
            if (e instanceof RPCError) {
                msg =
                    "Caught exception: "
                        + e.getMessage()
                        + "\nCould not connect to array.\n";
            } else {
                msg = "Caught exception: " + e.getMessage() + "\n";
            }

            System.out.println(msg);
            Utility.printStackTrace(e);
            throw new CSMArrayException(msg);

        } finally {
            try {
                // The connection is closed only if one was opened, and failures while closing are
                // ignored so they do not mask the original exception.
                if (api != null) {
                    csmArray.disconnect();
                }
            } catch (Exception e) {
                // DO NOTHING
            }
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (Exception e) {
                // DO NOTHING
            }
        }

        Utility.print_debug("... ... The FC IO Module firmware image was successfully updated.");
        return returnCode;
    }

    /**
     * Waits 30 seconds, then polls the object graph up to 10 times for the ESM in the component's
     * tray and slot until its software version equals the baseline IOM-F version. It throws if the
     * version never matches.
     */
    public void monitorProgress(Csm_IOM_F_HardwareComponent component)
        throws CSMArrayException {
        int iterations = 0;
        // Together with the 30-second waits, this caps normal polling at roughly 10 checks, and a
        // failed fetch uses up one of them.
        int totalNumberOfIterations =
            10;

        // Only the first version check in force mode waits the longer period
        boolean firstCheck = true;

        boolean found = false;
        int timeInSeconds = 0;
        
        ObjectBundle bundle = null;

        Tray tray = null;
        Location location = null;
        Esm esm = null;
        SYMbolAPIClientV1 api = null;
        
        boolean lookup = true;

        try {
	    // Wait several seconds before we monitor the IO module update...
            Thread.sleep(1000 * 30); 

            // The connection is opened once and reused; it is replaced only when a graph fetch
            // fails.
            api = csmArray.connect();

            for (iterations = 0;
			iterations < totalNumberOfIterations;
                        iterations++) {
		// A failed fetch triggers one reconnect after a 60-second pause. If that also fails, the
		// error is printed and the iteration is skipped through continue, so the stale or null
		// bundle is never read.
		try {
                    api.setTimeout(new ProcedureTimeout().getProcTimeout(40));
		    bundle =
                        api.getObjectGraph();
                } catch (Exception e) {

		    try {
                    	Utility.print_debug("... ... Disconnect from array.");
                    	csmArray.disconnect();
                    	Utility.print_debug("... ... Socket Connect detected ... wait 60 seconds");
                    	Thread.sleep(1000 * 60); 
                    	Utility.print_debug("... ... Create new connection to array");
                    	api = csmArray.connect();
                    	Utility.print_debug("... ... Get object graph for the array");
                    	try {
				api.setTimeout(new ProcedureTimeout().getProcTimeout(40));
			    	bundle =
                        	    api.getObjectGraph();
			    	timeInSeconds += 60;	
                    	}
                    	catch (java.lang.NullPointerException e2)
                    	{
                    	    throw new Exception("Caught exception: " + "Cannot connect to array.");
                    	}
		    }
		    catch (Exception e2) {
                    	System.out.println("ERROR: " + e2.getMessage());
		    	continue;
		    }
                }

                Esm[] esms =
                    bundle.getComponentBundle().getEsm();

                found = false;
		// Matches an ESM by both tray ID (resolved from its tray reference) and slot; ESMs whose
		// tray cannot be resolved are skipped.
		for (int j = 0;
                    j < esms.length;
                    j++) {
                    esm =
                        esms[j];

                    location =
                        esm.getPhysicalLocation();

                    tray = Utility.findTray(bundle, location.getTrayRef());

                    if ((tray != null)
                        && (tray.getTrayId() == component.getTrayID())
                        && (location.getSlot() == component.getSlotID()) ) {
                        found = true;
                        break;
                    }
                }

                // When no match is found, only a debug line is logged and the next check follows
                // at once, without the 30-second wait.
                if (found == true) {
                    // In normal mode, a matching version ends monitoring immediately; otherwise
                    // the code waits 30 seconds and checks again.
                    if (!Utility.inForceMode()) {
                        if (baseline.getVersion(
                            "IOM-F").compareTo(
                            esm.getSoftwareVersion()) == 0) {
			    Utility.print_debug("... ... IOM-F " 
				+ tray.getTrayId() + "." 
				+ location.getSlot()
				+ " is now at version "
                                + esm.getSoftwareVersion());
			    Utility.print_debug("... ... IOM-F " 
				+ tray.getTrayId() + "." 
				+ location.getSlot()
				+ " update is completed "
                                + "successfully.");
                            lookup = false;
                            break;
			}

                        Utility.print_debug(
                            "... ... Wait 30 seconds before verifying that array");
			Utility.print_debug("... ... IOM-F " 
			    + tray.getTrayId() + "." 
			    + location.getSlot()
			    + " is now at version "
                            + esm.getSoftwareVersion());
                        Thread.sleep(1000 * 30); 
                        timeInSeconds += 30;
                        continue;
		    }

                    // In force mode, a matching version is followed by a 2-minute pause on the
                    // first check, or 30 seconds after that, before monitoring ends.
                    if (baseline.getVersion(
                        "IOM-F").compareTo(
                        esm.getSoftwareVersion()) == 0) {
			Utility.print_debug("... ... IOM-F " 
			    + tray.getTrayId() + "." 
			    + location.getSlot()
			    + " is now at version "
                            + esm.getSoftwareVersion());
	  	        if (firstCheck == true) {
                            Utility.print_debug(
                        	"... ... ... Pausing 2 minutes to simulate the wait period required to update IOM-F firmware");
	    		    Thread.sleep(1000 * 120); 
	    	        }
	    	        else {
	    	    	    Thread.sleep(1000 * 30); 
		        }
                        lookup = false;
		        break;
                    }

                    Utility.print_debug(
                        "... ... Wait 30 seconds before verifying that array");
		    Utility.print_debug("... ... IOM-F " 
			+ tray.getTrayId() + "." 
			+ location.getSlot()
			+ " is now at version "
                        + esm.getSoftwareVersion());
                    Thread.sleep(1000 * 30); 
                    timeInSeconds += 30;
                    // Only checks that saw a different version clear firstCheck, so the 2-minute
                    // pause applies only when the very first poll already matches.
                    firstCheck = false;
		} else {
                    Utility.print_debug("... ... ... Can not find the IOM-F "
                        + component.getTrayID() + "."
                        + component.getSlotID());
                }
            }
            // timeInSeconds counts only the 30- and 60-second waits added in the loop, not the
            // initial 30-second sleep.
            if (lookup == true) {
                throw new Exception(
                    "Unable to verify that the array was installed "
                        + " with the new firmware ("
                        + baseline.getVersion(
                            "IOM-F")
                        + ") within "
                        + timeInSeconds
                        + " seconds");
            }
        }
        catch (Exception e) {
            String msg = "";

            if (e instanceof RPCError) {
                msg =
                    "Caught exception: "
                        + e.getMessage()
                        + "\nCould not connect to array.\n";
            } else {
                msg = "Caught exception: " + e.getMessage() + "\n";
            }

            System.out.println(msg);
            Utility.printStackTrace(e);
            throw new CSMArrayException(msg);

        } finally {
            try {
                // The connection is always released here, whether verification succeeded or threw.
                if (api != null) {
                    csmArray.disconnect();
                }
            } catch (Exception e) {
                // DO NOTHING
            }
        }


    }
}
