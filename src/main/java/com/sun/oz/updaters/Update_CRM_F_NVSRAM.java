/*
 * Sends an NVSRAM image to the controller in chunks of up to 32768 bytes as a single non-staged
 * download, then waits for both controllers to reboot. verifyHeader opens the image at its payload
 * and initDataDescriptor describes that one file. loadControllerNVSRAM reads chunks and passes
 * each to sendDataChunk. sendDataChunk retries through the inherited shouldRetry flag and waits
 * while the controller answers 77. The firmware updater also uses verifyHeader to open this file
 * for its combined stream.
 */
package com.sun.oz.updaters;

import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.devices.Csm_CRM_F_NVSRAM;
import com.sun.oz.util.SYMbolClient;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.FirmwareUpdateDescriptor;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SYMbolAPIClientV1;

import java.io.RandomAccessFile;

public class Update_CRM_F_NVSRAM extends CSMUpdater
{
    /**
     * Same header layout as the firmware image: header length int at byte 20, version int right
     * after.
     */
    static final int HEADER_LENGTH_OFFSET = 20;
    static final int RETRY_ATTEMPTS = 3;

    public String imageFileName;
    public RandomAccessFile imageFile = null;
    public int dataSize = 0;
    public int firmwareVersion = 0;
    private ReturnCode returnCode = null;
    private SYMbolAPIClientV1 client = null;
    private FirmwareUpdateDescriptor firmwareUpdateDescriptor;

  public Update_CRM_F_NVSRAM(CSMArray a) {
    super(a);
  }

  /**
   * Returns the last return code once every chunk got 1 or 66; any other code, a short file or a
   * connection error becomes CSMArrayException, and the connection and file are closed in every
   * case.
   */
  public ReturnCode loadControllerNVSRAM(Csm_CRM_F_NVSRAM nvsram)
  	throws CSMArrayException
  {
    snapshotSAData();
    try {
      // first be sure that we can open and use the baseline firmware...
      verifyHeader();      
      initDataDescriptor();
      
      int offset = 0;
      int bytelength = 0;
      // e.g. a 50000-byte payload is sent as 32768 then 17232 bytes.
      byte[] segment = new byte[(dataSize >= 32768) ? 32768 : dataSize];
      
      int dataLeft = dataSize;
      
      // Initialize!
      client = csmArray.connect();
      authorize(client, csmArray.getPassword());
	
      // Write the data chunks...
      Utility.print_debug("... ... Start to send NVSRAM image to controller");
      Utility.print_debug("... ... Initial amount of bytes to send : " + dataLeft);
      while (dataLeft > 0) {

        offset = offset + bytelength;
        bytelength = imageFile.read(segment);
        if (bytelength <= 0) { 
            throw new Exception("Error - Unexpected EOF detected processing file: " + imageFileName + "\n"); }
        
        firmwareUpdateDescriptor.setFirmwareChunkImage(segment);
        firmwareUpdateDescriptor.setOffset(offset);
	    
        sendDataChunk();
	    
        Utility.print_debug("... ... Determine how many bytes are left to send and the size of the next data chunk");
        // offset + bytelength is what has been sent so far; the next buffer is exactly the
        // remainder, so the last chunk is not padded.
        dataLeft = dataSize - (offset + bytelength);
        if (dataLeft >= 32768) {
            segment = new byte[32768];
        } else {
            segment = new byte[dataLeft];
        }
	    
        Utility.print_debug("... ... Total NVSRAM image size: " +
                            Integer.toString(dataSize) +
                            " bytes     " + 
                            "Sent: " + Integer.toString(offset + bytelength) + " bytes     " +
                            "Segment Size: " + Integer.toString(bytelength) + " bytes");
        
       Utility.print_debug("... ... Checking if return code not OK and not image transferred");
        // Is everything okay?
        if ((returnCode.getValue() != 1) && (returnCode.getValue() != 66)) {
	    // Any code other than 1 or 66 ends the whole load, even after the retries in
	    // sendDataChunk.
	    Utility.reportReturnCodeError("Loading Controller NVSRAM Image", returnCode.getValue());
	    if (Utility.getDebugMode()) {
                throw new Exception("Error in executing SYMbolAPI command loadControllerNVSRAM (ReturnCode = " + 
                new Integer(returnCode.getValue()) + ")");
	    } else {
                throw new Exception("Error detected loading NVSRAM image.");
            }
	}

        Utility.print_debug("... ... Checking if return code is image transferred");
	// This is just an info message. Nothing to do but report status.
	if (returnCode.getValue() == 66) {
	    Utility.print_debug("... ... The NVSRAM image was successfully transferred!");
	    Utility.print_debug("... ... The NVSRAM image is now being programmed onto the controller.");
	}
      }
      
      // This is just an info message. Nothing to do but report status.
      if (returnCode.getValue() == 66) {
	  Utility.print_debug("... ... The NVSRAM image was successfully transferred!");
	  Utility.print_debug("... ... The NVSRAM image is now being programmed onto the controller.");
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
      // client is still null if the failure came before connect; close errors are ignored.
      try { if (client != null) { csmArray.disconnect(); } } catch (Exception e) { }
      try { if (imageFile != null) { imageFile.close(); } } catch (Exception e) { }
    }
    
    Utility.print_debug("... ... The CRM-F-NVSRAM was successfully updated");
    return returnCode;
  }

  /**
   * Opens the baseline CRM-F-NVSRAM image, checks the 6-byte tag "nvsram" and reads header length
   * and version. The file stays open at the first payload byte, so whoever calls this must read
   * from there and close it.
   */
  public void verifyHeader()
  	throws Exception
  {
    // open up baseline...
    imageFileName = baseline.getImage("CRM-F-NVSRAM");
    
    imageFile = new RandomAccessFile(imageFileName, "r");

    // make sure that it contains the proper tag...
    if ((imageFile.readByte() != 'n') || 
        (imageFile.readByte() != 'v') ||
        (imageFile.readByte() != 's') ||
        (imageFile.readByte() != 'r') ||
        (imageFile.readByte() != 'a') ||
        (imageFile.readByte() != 'm'))
      { throw new Exception("Error - Not a valid CRM-F NVSRAM file: " + imageFileName + "\n"); }
    
    // get the control for the header length
    imageFile.seek(HEADER_LENGTH_OFFSET);
    int headerLength  = imageFile.readInt();
    firmwareVersion  = imageFile.readInt();
    
    // e.g. a 20000-byte file with a 512-byte header gives 19488 payload bytes.
    dataSize = (int)(imageFile.length() - headerLength);
    imageFile.seek(headerLength);
    
    return;
  }

  /**
   * One non-staged file whose total and stream sizes are both dataSize; must run after
   * verifyHeader.
   */
  public void initDataDescriptor() {
      firmwareUpdateDescriptor = new FirmwareUpdateDescriptor();
      
      firmwareUpdateDescriptor.setFirmwareVersion(new Integer(firmwareVersion).toString().getBytes());
      firmwareUpdateDescriptor.setTotalSize(dataSize);
      firmwareUpdateDescriptor.setStagedDownload(false);
      firmwareUpdateDescriptor.setNumberOfFiles(1);
      firmwareUpdateDescriptor.setSizeOfStream(dataSize);
      
      return;
  }

  /**
   * Repeats the current chunk while shouldRetry is set or the code is 77, reconnecting before
   * every repeat. setReturnCode keeps shouldRetry set for up to MAX_TRIES codes 3 and 29.
   */
  public void sendDataChunk()
  	throws Exception
  {
      // count tallies only 77 responses; after two of them, the next response other than 1 throws.
      int count = 0;
      // Starts at 1 so the first pass is entered through shouldRetry alone.
      int returnCodeValue = 1;
      
      this.retryCounter = 0;
      this.shouldRetry = true;
      
      // 77: firmware download in progress; 29 (general error) is repeated through shouldRetry
      while ( shouldRetry || returnCodeValue == 77 )
      {
	// now can make call
	Utility.print_debug("... ... Calling  client.loadControllerNVSRAM()");
	returnCode = SYMbolClient.loadControllerNVSRAM(csmArray, client, firmwareUpdateDescriptor, this);
	returnCodeValue = returnCode.getValue();
	Utility.print_debug("... ... Return from calling client.loadControllerNVSRAM()");
        
	setReturnCode(returnCode.getValue());
	Utility.print_debug("... ... Return from calling  setReturnCode()");

	// Tested before count is raised for this pass: 77, 77, then 29 throws on the third call, while
	// 77, 77, 1 does not throw here.
	if ( count == 2 && returnCodeValue != 1 )
	  {
	    Utility.reportReturnCodeError("Loading Controller NVSRAM Image", returnCode.getValue());
	    if (Utility.getDebugMode()) {
	      throw new Exception("Error in executing SYMbolAPI command loadControllerNVSRAM (ReturnCode = " + 
				  new Integer(returnCode.getValue()) + ")");
	    } else {
	      throw new Exception("Error detected loading NVSRAM image.");
	    }
	  }

	if (returnCodeValue == 77) {
	  Utility.print_debug("... ... ... In for loop: Download in progress. Retry upload of NVSRAM");
          Utility.print_debug("... Download in progress. Retry upload of NVSRAM");
          // Waits 150 seconds before asking again, so two such waits add five minutes.
          Thread.sleep(150000L);
	  count++;
	}

	// Reconnects before every repeat, and also after a 29 even when the loop then ends; errors
	// while reconnecting are swallowed.
	if (shouldRetry || returnCodeValue == 77 || returnCodeValue == 29) {
	  Utility.print_debug("... ... ... SHOULD_RETRY ... ... ...");
	  try {
	    if (csmArray.isConnected()) { csmArray.disconnect(); }
	    client =  csmArray.connect();
	    authorize(client, csmArray.getPassword());
	  }
	  catch (Exception e) { }
	}
      }
      
      return;
  }
  
  /**
   * Waits for the primary, then the alternate controller to reboot into the baseline version,
   * checked against the snapshots.
   */
  public void monitorProgress(String baselineVersion)
	throws CSMArrayException
  {
      Utility.print_debug("Waiting for rebooting controller 1");
      waitForReboot(csmArray.getInetAddress(), snapshotPrimary, baselineVersion, "CRM-F-NVSRAM");
      Utility.print_debug("Waiting for rebooting controller 2");
      waitForReboot(csmArray.getAlternateInetAddress(), snapshotAlternate, baselineVersion, "CRM-F-NVSRAM");
  }

}
