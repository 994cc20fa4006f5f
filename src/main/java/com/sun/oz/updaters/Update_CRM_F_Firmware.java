/*
 * Streams a controller firmware image, optionally followed by an NVSRAM image, to the array as one
 * staged download, then activates it and waits for both controllers to reboot. verifyHeader opens
 * and checks the image files and leaves them at their payloads. initDataDescriptor then builds the
 * descriptor for the whole stream. loadControllerFirmware reads chunks and hands each to
 * sendDataChunk, which repeats the call while the inherited shouldRetry flag stays set. The
 * client, return code and descriptor are shared fields, so verifyHeader must run before
 * initDataDescriptor, and loading must finish before activation and monitorProgress.
 */
package com.sun.oz.updaters;

import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.devices.Csm_CRM_F_HardwareComponent;
import com.sun.oz.util.SYMbolClient;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.FirmwareUpdateDescriptor;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SYMbolAPIClientV1;

import java.io.RandomAccessFile;

public class Update_CRM_F_Firmware extends CSMUpdater
{
    /**
     * Byte position of the big-endian int holding the header length; the firmware version int
     * follows it at byte 24.
     */
    static final int HEADER_LENGTH_OFFSET = 20;

    /**
     * Fixed in the constructor: when set, the NVSRAM payload is appended to the firmware in the
     * same stream and numOfFiles is 2.
     */
    boolean nvsram;
    int numOfFiles;
    
    public String imageFileName;
    public String nvsramFileName;
    public RandomAccessFile imageFile = null;
    public RandomAccessFile nvsramFile = null;
    public long dataSize = 0L;
    public int nvsramSize = 0;
    public int firmwareVersion = 0;
    private ReturnCode returnCode = null;
    private SYMbolAPIClientV1 client = null;
    /**
     * Built once per load and reused for every chunk; only the chunk bytes, offset and, after the
     * switch to NVSRAM, the total size change.
     */
    private FirmwareUpdateDescriptor firmwareUpdateDescriptor;

    public Update_CRM_F_Firmware(CSMArray a) {
        super(a);
        if (a.is_CRM_F_NVSRAMUpdateRequired()) {
          nvsram = true;
          numOfFiles = 2;
        } else {
          nvsram = false;
          numOfFiles = 1;
        }
    }
    
    /**
     * Returns the last return code once every chunk was accepted with 1 or 66. Any failure is
     * rethrown as CSMArrayException, and the finally block disconnects and closes both files
     * whether or not the transfer finished.
     */
    public ReturnCode loadControllerFirmware(Csm_CRM_F_HardwareComponent[] components)
	throws CSMArrayException
    {
        snapshotSAData();
        try {
            // first be sure that we can open and use the baseline firmware...
            verifyHeader();
            initDataDescriptor();

            int offset = 0;
            int bytelength = 0;
            // Buffers are at most 32768 bytes: e.g. a 40000-byte image is sent as 32768 then 7232.
            byte[] segment = new byte[(dataSize >= 32768) ? 32768 : (int)dataSize];

            long dataLeft = dataSize;
            long totalSize = dataSize;
            
            RandomAccessFile file = imageFile;
            String fileName = imageFileName;
            boolean doingFW = true;

            // Initialize!
            client = csmArray.connect();
            authorize(client, csmArray.getPassword());

            // Write the data chunks...
            Utility.print_debug("... ... Start to send firmware to controller");
            Utility.print_debug("... ... Initial amount of bytes to send : " + dataLeft);
            while (dataLeft > 0) {
                // offset counts bytes in the combined stream, not in the current file, so after
                // the switch the NVSRAM chunks continue where the firmware ended.
                offset = offset + bytelength;
                // The buffer is sized to the bytes left, so an empty read means the file is
                // shorter than its header claims.
                bytelength = file.read(segment);
                if (bytelength <= 0) {
                    throw new Exception("Error - Unexpected EOF detected processing file: " + fileName + "\n");
                }
            
                firmwareUpdateDescriptor.setFirmwareChunkImage(segment);
                firmwareUpdateDescriptor.setOffset(offset);
            
                sendDataChunk();
            
                // Only 1 and 66 let the transfer go on; 66 marks the image as fully received and
                // being programmed.
                if ((returnCode.getValue() == 1) || (returnCode.getValue() == 66)) {
                    if (returnCode.getValue() == 66) {
                        Utility.print_debug("... ... The firmware image was successfully transferred!");
                        Utility.print_debug("... ... The firmware is now being programmed onto the controller.");
                    }                       
                } else {
                    Utility.reportReturnCodeError("Loading Controller Firmware Image", returnCode.getValue());
                    if (Utility.getDebugMode()) {
                        throw new Exception("Error in executing SYMbolAPI command loadControllerFirmware (ReturnCode = " +
                                            new Integer(returnCode.getValue()) + ")");
                    } else {
                        throw new Exception("Error detected while staging controller firmware.");
                    }
                }

                Utility.print_debug("... ... Total firmware size: " +
                                    Long.toString(totalSize) +
                                    " bytes     " + 
                                    "Sent: " + Integer.toString(offset + bytelength) + " bytes     " +
                                    "Segment Size: " + Integer.toString(bytelength) + " bytes"); 
                
                // Bytes left in the current file. For NVSRAM, subtracting dataSize turns the
                // stream offset back into a file offset: with 40000 firmware bytes and 1000 NVSRAM
                // bytes, the last chunk has offset 40000 and length 1000, so 1000 - (0 + 1000) =
                // 0.
                if (doingFW) {
                    dataLeft = (totalSize - (offset + bytelength));
                } else {
                    dataLeft = (totalSize - ((offset - dataSize) + bytelength));
                }

                // once the firmware is sent, continue with the NVSRAM image in the same stream
                if (nvsram && doingFW && dataLeft == 0) {
                    Utility.print_debug("... ... switching over to NVSRAM file ... ...");
                    file = nvsramFile;
                    fileName = nvsramFileName;
                    // The descriptor's total size now covers only the NVSRAM part, while its
                    // stream size still covers both parts.
                    firmwareUpdateDescriptor.setTotalSize(nvsramSize);
                    totalSize = nvsramSize;
                    dataLeft = totalSize;
                    doingFW = false;
                }
                
                // The next buffer is exactly the remainder, so the last chunk is not padded; a
                // zero-length array made at the end is never read since the loop exits.
                if (dataLeft >= 32768) {
                    segment = new byte[32768];
                } else {
                    segment = new byte[(int)dataLeft];
                }
            }
        } catch (Exception e) {
            // be sure the conenction to the SYMbol agent is closed...
            String s = "";
            // Every exception reaches callers as CSMArrayException; an RPCError also gets a note
            // that the array could not be reached.
            if (e instanceof RPCError) {
                s = "Caught exception: " + e.getMessage() + "\nCould not connect to array.\n"; }
            else {
                s = "Caught exception: " + e.getMessage() + "\n"; }
            Utility.printStackTrace(e);
            throw new CSMArrayException(s);
        } finally{
            try { 
                // client stays null until connect has run, so a failure before that, such as a bad
                // header, skips the disconnect.
                if (client != null) 
                  csmArray.disconnect(); 
            } catch (Exception e) { }
            try { if (imageFile != null) { imageFile.close(); } } catch (Exception e) { }
            try { if (nvsramFile != null) { nvsramFile.close(); } } catch (Exception e) { }
        }
        
        return returnCode;
    }

    /**
     * Activates the firmware staged by loadControllerFirmware, connecting and authorizing afresh
     * on every attempt. Once shouldRetry is cleared during a call, any code other than 1 is thrown
     * and wrapped as CSMArrayException.
     */
    public ReturnCode activateStagedControllerFirmware()
            throws CSMArrayException {
        try {
            // close and open to connection each time...
            shouldRetry = true;
            while (shouldRetry) {
                client = csmArray.connect();
                authorize(client, csmArray.getPassword());
                
                // now can make call
                Utility.print_debug("... ... Calling  client.activateStagedControllerFirmware()");
                returnCode = SYMbolClient.activateStagedControllerFirmware(csmArray, client, this);
                setReturnCode(returnCode.getValue());
                Utility.print_debug("... ... Return from calling  setReturnCode()");
                
                // retry if requested...
                if (shouldRetry) {
                    try {
                        Utility.print_debug("... ... ... Should Retry Activation of Controller ... ... ...");
                        csmArray.disconnect();
                    } catch (Exception e) {}
                } else {
                    if (returnCode.getValue() != 1) {
                        Utility.reportReturnCodeError("Activating Staged Controller Firmware That Was Downloaded", returnCode.getValue());
                        if (Utility.getDebugMode()) {
                            throw new Exception("Error in executing SYMbolAPI command activateStagedControllerFirmware (ReturnCode = " +
                                                new Integer(returnCode.getValue()) + ")");
                        } else {
                            throw new Exception("Error detected while activating staged controller firmware.");
                        }
                    } else {
                        Utility.print_debug("... ... Activation of staged controller firmware was successful");
                    }
                }
            }
        } catch (Exception e) {
            // be sure the conenction to the SYMbol agent is closed...
            String s = "";
            if (e instanceof RPCError) {
                s = "Caught exception: " + e.getMessage() + "\nCould not connect to array.\n"; }
            else {
                s = "Caught exception: " + e.getMessage() + "\n"; }
            Utility.printStackTrace(e);
            throw new CSMArrayException(s);
        } finally{
            try { 
                if (client != null) 
                  csmArray.disconnect(); 
            } catch (Exception e) { }
        }
        
        return returnCode;
    }
    
    /**
     * Opens the baseline CRM-F image, checks the 8-byte tag "firmware", reads header length and
     * version, and leaves the file at the first payload byte. When NVSRAM is needed it runs the
     * NVSRAM updater's check and takes over its open file, which loadControllerFirmware then
     * closes.
     */
    public void verifyHeader()
            throws Exception {
        // open up the firmware file...
        imageFileName = baseline.getImage("CRM-F");
        imageFile = new RandomAccessFile(imageFileName, "r");
        
        // make sure that it contains the proper tag...
        if ((imageFile.readByte() != 'f') ||
                (imageFile.readByte() != 'i') ||
                (imageFile.readByte() != 'r') ||
                (imageFile.readByte() != 'm') ||
                (imageFile.readByte() != 'w') ||
                (imageFile.readByte() != 'a') ||
                (imageFile.readByte() != 'r') ||
                (imageFile.readByte() != 'e')) {
            throw new Exception("Error - Not a valid firmware file: " + imageFileName + "\n");
        }
        
        imageFile.seek(HEADER_LENGTH_OFFSET);
        int headerLength  = imageFile.readInt();
        firmwareVersion  = imageFile.readInt();
        
        // here is the data size
        dataSize = imageFile.length() - headerLength;
        
        // Chunks are read from the current position without seeking, so the file must start right
        // after the header.
        imageFile.seek(headerLength);
        
        // now open up the nvsram file...
        if (nvsram) {
          Update_CRM_F_NVSRAM nvsramUpdater = new Update_CRM_F_NVSRAM(csmArray);
          nvsramUpdater.verifyHeader();
          nvsramSize = nvsramUpdater.dataSize;
          nvsramFile = nvsramUpdater.imageFile;
          nvsramFileName = nvsramUpdater.imageFileName;
        }
    
        return;
    }

    /**
     * Describes the whole staged stream: version as decimal text bytes (612 becomes "612"),
     * firmware size as total size, firmware plus NVSRAM size as stream size. It reads fields set
     * by verifyHeader, and the long sizes are narrowed to int.
     */
    public void initDataDescriptor() {
        firmwareUpdateDescriptor = new FirmwareUpdateDescriptor();
    
        firmwareUpdateDescriptor.setFirmwareVersion(new Integer(firmwareVersion).toString().getBytes());
        firmwareUpdateDescriptor.setTotalSize(new Long(dataSize).intValue());
        firmwareUpdateDescriptor.setStagedDownload(true);
        firmwareUpdateDescriptor.setNumberOfFiles(numOfFiles);
        firmwareUpdateDescriptor.setSizeOfStream(new Long(dataSize).intValue()+nvsramSize);
    
        return;
    }

    /**
     * Sends the chunk already in the descriptor, repeating until shouldRetry is cleared by
     * setReturnCode or by the SYMbolClient call that receives this updater. retryCounter is reset
     * so each chunk starts its retries at zero.
     */
    public void sendDataChunk()
            throws Exception {
        shouldRetry = true;
	retryCounter = 0;
        while (shouldRetry) {
            // reconnect if the connection was lost...
            if (!csmArray.isConnected()) {
            	client = csmArray.connect();
                authorize(client, csmArray.getPassword());
            }
            
            // now can make call
            Utility.print_debug("... ... Calling  client.loadControllerFirmware()");
            returnCode = SYMbolClient.loadControllerFirmware(csmArray, client, firmwareUpdateDescriptor, this);
            setReturnCode(returnCode.getValue());
            Utility.print_debug("... ... Return from calling  setReturnCode()");


            // retry if requested, reopening the connection on a general error...
            if (shouldRetry) {
                try {
                    Utility.print_debug("... ... ... Should Retry Download FW to Controller ... ... ...");
                } catch (Exception e) {}

                // Only code 29 tears down and reopens the connection before the next try; other
                // retried codes reuse it, and reconnect failures are ignored.
                if (returnCode.getValue() == 29) {
                    try {
                        if (csmArray.isConnected()) { csmArray.disconnect(); }
                        client =  csmArray.connect();
                        authorize(client, csmArray.getPassword());
                    } catch (Exception e) {}
                }
            }
        }
        return;
    }

  /**
   * Waits for the primary controller, then the alternate, to return at the baseline version, each
   * checked against its own snapshot.
   */
  public void monitorProgress(String baselineVersion)
	throws CSMArrayException
  {
      Utility.print_debug("Waiting for rebooting controller 1");
      waitForReboot(csmArray.getInetAddress(), snapshotPrimary, baselineVersion, "CRM-F");
      Utility.print_debug("Waiting for rebooting controller 2");
      waitForReboot(csmArray.getAlternateInetAddress(), snapshotAlternate, baselineVersion, "CRM-F");
  }
  
}
