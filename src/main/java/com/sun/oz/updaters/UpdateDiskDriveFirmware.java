/*
 * Groups the drives to update by product into download sets, each tied to a firmware image file
 * taken from the baseline. It then offers the four steps of a parallel drive firmware update over
 * the SYMbol API: start the download with each set's drive references and file size, send each
 * image in 32768-byte chunks, update the drives, and poll progress until it stops reporting code
 * 77. Each array step opens its own connection through the inherited csmArray, authorizes, and
 * disconnects in a finally block. The start and send steps must be given the same set array in the
 * same order, because a set's index in it becomes the set id of its chunks. Controller calls run
 * in a retry loop driven by the inherited shouldRetry and retryCounter fields, reconnecting when
 * return code 29 comes back.
 */
package com.sun.oz.updaters;

import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayConnectionException;
import com.sun.oz.devices.CSMArrayDisconnectException;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.devices.CsmDiskDriveHardwareComponent;
import com.sun.oz.util.SYMbolClient;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.Drive;
import devmgr.versioned.symbol.DriveDownloadDriveStatus;
import devmgr.versioned.symbol.DriveDownloadSet;
import devmgr.versioned.symbol.DriveDownloadStatus;
import devmgr.versioned.symbol.DriveFirmwareChunkDescriptor;
import devmgr.versioned.symbol.DriveFirmwareDownload;
import devmgr.versioned.symbol.DriveFirmwareStatus;
import devmgr.versioned.symbol.DriveRef;
import devmgr.versioned.symbol.Location;
import devmgr.versioned.symbol.ObjectBundle;
import devmgr.versioned.symbol.ReturnCode;
import devmgr.versioned.symbol.SYMbolAPIClientV1;
import devmgr.versioned.symbol.Tray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 
 *  This class handles the firmware download.
 *  This includes initiating the firmware download process, the sending of firmware packages
 *  to the controllers, and updating drive firmware. 
 *
 */

public class UpdateDiskDriveFirmware extends CSMUpdater {

    final static int HEADER_LENGTH_OFFSET = 20;

   
    /** 
     * 
     * Constructor for UpdateDiskDiveFirmware. The CSMArray parameter contains the information about the array to process.
     *
     * @param  array     object representing the array being processed.
     *
     */

    public UpdateDiskDriveFirmware(CSMArray array) {

        // Every method below reaches the array through the inherited csmArray field rather than
        // keeping the constructor argument itself.
        super(array);

    }

    /**
     * 
     * Based on list of disk drives specified in package,
     * determine the actual list of drives to be updated.
     * 
     * @param  compList  the disk drive components to process
     * 
     * @return SymbolApiDiskDriveSet[]
     * 
     */

    public SymbolApiDiskDriveSet[] getSetOfDrivesToProcess(CsmDiskDriveHardwareComponent[] 
        compList) throws IOException {

        // Collects the finished sets from the hash so they can be copied into a typed array at the
        // end.
        Vector diskDriveSets = new Vector();
        SymbolApiDiskDriveSet[] setOfDiskDrivesToProcess = null;

        SymbolApiDiskDriveSet set = null;

        // Ensure that only one disk drive set per
        // matching type gets included
        Hashtable diskDriveSetHasher = new Hashtable();

        // compList must not be null, since its length is read here; an empty array produces a null
        // result rather than an empty one (see the end of the method).
        Utility.print_debug("... ... Number of disk drives to process is " + compList.length);

        CsmDiskDriveHardwareComponent localComp;
        SymbolApiDiskDriveHardwareComponent localCompSDK;

        for (int i = 0; i < compList.length; i++) {

            localComp = compList[i];
            // A new SDK-side component is built for each input drive, copying its identity fields
            // from the CSM component.
            localCompSDK = new SymbolApiDiskDriveHardwareComponent
                (localComp.getVendor(), // Vendor
                 localComp.getProduct(), // Product
                 localComp.getRevision(), // Revision
                 localComp.getSerialNo(), // SerialNo
                 localComp.getLocator(), // Location
                 localComp.getRevision()); // Type

           
            // Tray and slot are copied separately because getReferenceToDrives later matches
            // drives on exactly these two values.
            localCompSDK.setTray(localComp.getTray());
            localCompSDK.setSlot(localComp.getSlot()); 


            // The grouping key is the raw product string, so products that differ only by
            // surrounding spaces form separate sets even though the image lookup below trims them.
            // Example: products A, B, A give two sets, A holding the first and third drives and B
            // the second.
            if (!(diskDriveSetHasher.containsKey(compList[i].getProduct()))) {

                // This is a disk drive of a product type not yet been
                // processed. So create a new SymbolApiDiskDriveSet and set
                // its properties and flag its location in it to be updated
                set = new SymbolApiDiskDriveSet(compList[i].getProduct());

                // The image path is looked up in the baseline under DISK/ plus the trimmed
                // product, so product "X1 " looks up "DISK/X1"; only the first drive of each
                // product triggers a lookup.
                String imagepath = baseline.getImage ("DISK/"+compList[i].getProduct().trim()); 

                set.setPathToPkg(imagepath);
              
                // Add the product to the hash so that we can easily
                // match type without iterating through all of the existing
                // products each time.
                diskDriveSetHasher.put(compList[i].getProduct(), set);

            } else {

                // This is a disk drive of a product type already added
                // to the package of firmware images to be processed.
                // The SymbolApiDiskDriveSet object exists, so get
                // the set so that we can add our drive to it.
                
                set = (SymbolApiDiskDriveSet) diskDriveSetHasher.get(compList[i].getProduct()); 

            }

            // Add this instance of a drive (SymbolApiDiskDriveHardwareComponent) to the set.
            set.addMember(localCompSDK);

        }

        // Get the SymbolApiDiskDriveSets for each product type.
        Enumeration setEnum = diskDriveSetHasher.elements();
        
        // Hashtable enumeration order is unspecified, so the order of sets here and in the
        // returned array need not follow compList; the index each set ends up with is what the
        // start and send steps pair on.
        while (setEnum.hasMoreElements()) {
            diskDriveSets.addElement(setEnum.nextElement());
        }
        
            
        // Debug-only dump of each set's type, image path and member locations; it does not change
        // the result.
        if (debug) {

            SymbolApiDiskDriveSet setToInspect = null;
            SymbolApiDiskDriveHardwareComponent comp = null;

            for (int i = 0; i < diskDriveSets.size(); i++) {

                setToInspect = (SymbolApiDiskDriveSet)diskDriveSets.elementAt(i);
                                 
                Utility.print_debug("... ... Disk Drive Type: " + setToInspect.getType());
                Utility.print_debug("... ... Disk Drive Image Path: " + setToInspect.getPathToPkg());
                    
                Enumeration enum2 = setToInspect.getMembers();
                    
                while (enum2.hasMoreElements()) {
                        
                    comp = (SymbolApiDiskDriveHardwareComponent)enum2.nextElement();
                        
                    // Prints each member as tray,[slot] so the grouping can be checked against the
                    // input.
                    Utility.print_debug("... ...   [" + comp.getTray() + ",[" + comp.getSlot() +"]]");
                        
                }

            }

        }

        
        // With no input drives nothing is collected and the method returns null, so callers must
        // check for null before iterating.
        if (diskDriveSets.size() > 0) { 

            setOfDiskDrivesToProcess = new SymbolApiDiskDriveSet[diskDriveSets.size()];
            
            for (int i = 0; i < diskDriveSets.size(); i++) {

                setOfDiskDrivesToProcess[i] = (SymbolApiDiskDriveSet)diskDriveSets.elementAt(i);

            }

        }

        return (setOfDiskDrivesToProcess); 
        
    }

    /** 
     * 
     * getReferenceToDrives.  Gets references to the drives in the list of drives.
     *
     * @param   driveToDownload:   a collection of drives being processed
     * @param   objectGraph:   the object bundle for the array being processecd
     * 
     * @returns DriveRef[]:    an array of references to drives.
     * 
     */

    private static DriveRef[] getReferenceToDrives(Enumeration driveToDownload,
                                                   ObjectBundle objectGraph) { 

        // Members are reduced to "tray[slot]" strings so they can be compared with the object
        // graph's drives, which carry a tray reference and slot rather than component objects.
        Vector affectedDriveLocations = new Vector(); 
        Vector drefs = new Vector();

        String drvLocStr = null;
            
        // A null enumeration skips all matching and falls through to the null return below.
        if (driveToDownload != null) {

            SymbolApiDiskDriveHardwareComponent member = null;
       
            while (driveToDownload.hasMoreElements()) {

                member  = (SymbolApiDiskDriveHardwareComponent)driveToDownload.nextElement();

                // Example: a member in tray 0, slot 5 becomes the key "0[5]".
                drvLocStr = member.getTray() + "[" + member.getSlot() + "]"; 
                   
                affectedDriveLocations.addElement(drvLocStr);

            }

            // The object graph drives the output: each graph drive yields at most one reference,
            // so duplicate members cannot give duplicate references, and members with no matching
            // graph drive are dropped without notice.
            Drive[] drivesOfFile = objectGraph.getDrive();
                                                
            Drive tmpDrive = null;
            Location tmpLoc = null;
            Tray tmpTray = null;
            
            for (int i = 0; i < drivesOfFile.length; i++) {

                tmpDrive = drivesOfFile[i];
                tmpLoc = tmpDrive.getPhysicalLocation();
                // The tray lookup is skipped when there is no location, so a drive without a
                // location is never dereferenced.
                tmpTray = (tmpLoc == null) ? null : Utility.findTray(objectGraph, tmpLoc.getTrayRef());
            
                if (tmpLoc == null) {

                    Utility.print_debug("... ...   !!! location = null for drive " + i + "- skipping drive");

                } else if (tmpTray == null) {

                    Utility.print_debug("... ...   !!! tray = null for drive " + i + "- skipping drive");

                } else {

                    // if the drive is a member of this set of disk drives, add the DriveRef for the drive
                    // to the list of drives to download in the package.

                    if (affectedDriveLocations.contains(tmpTray.getTrayId() + "[" + tmpLoc.getSlot() + "]")) {

                        // Matching builds trayId[slot] from the graph and compares it as text with
                        // the member keys, so both sides must render tray and slot the same way;
                        // Vector.contains scans linearly, making this graph drives times members.
                        drefs.addElement(tmpDrive.getDriveRef());

                    }

                }

            }

        }
        
        // An empty result is returned as null, not as an empty array, and startDownloadProcess
        // passes it straight into setDriveList.
        if (drefs.size() == 0) {
        
            Utility.print_debug("... ... No references for the list of drives");
            return (null);
        
        } else {
        
            Utility.print_debug("... ... Total number of drive references " + drefs.size());
            DriveRef[] driveReferences = new DriveRef[drefs.size()];
            
            for (int i = 0; i < drefs.size(); i++) {
            
                driveReferences[i] = (DriveRef)drefs.elementAt(i);
            
            }

            return(driveReferences);
            
        }
        
    }


    /**
     * 
     * getPackageSize does.  Determine the size of the firmware package.
     * 
     * @param  pkgName  path to the firmware package
     * 
     * @return int 
     * 
     */

    private static int getPackageSize(String pkgName) 
        throws CSMArrayException {
      
        int pkgSize = 0;
      
        File file = new File(pkgName);

        Utility.print_debug("... ...   Calculating size of package");

        // Three outcomes: a missing path, an existing path that is not a regular file (such as a
        // directory), or a regular file; only the last can return a size.
        if (!file.exists()) {

            Utility.print_debug("... ...   Firmware image file: " + pkgName + " does not exists");
            throw(new CSMArrayException("Firmware image file: " + pkgName + " does not exists"));
          
        } else if (file.isFile()) {

            long length = file.length();
          

            // File.length() returns type long, but method signature of this api takes int.
            // For now, cast to int. Risk: Drive FW files cannot be larger than 2 billion bytes.

            pkgSize = (int)length;
          
            // A zero-byte file fails here, as does any length whose int cast turns negative, e.g.
            // 3,000,000,000 bytes becomes -1,294,967,296.
            if (pkgSize <= 0) {

                Utility.print_debug("... ...  ontent length of firmware image file  is zero or undefined");
                throw(new CSMArrayException("Content length of firmware image file  is zero or undefined"));

            } else {

                Utility.print_debug("... ...   Size of package is : " + pkgSize);

            }

        } else {

            Utility.print_debug("... ...   Unable to determine path to firmware image file");
            throw(new CSMArrayException("Unable to determine path to firmware image file"));
          
        }

        // Example: a 1,048,576-byte image returns 1048576, which the start step reports to the
        // controller as that set's file size.
        return(pkgSize);

    } 
  

    /** 
     * 
     * Start the firmware download process by telling the controllers
     * the affected drive locations to receive an update and the size of the package.
     *
     * @param   diskDriveSets - An array of disk drive sets that will be affected by the firmware upgrade.
     * 
     * @returns DriveFirmwareStatus the status returned when starting the drive firmware download
     *
     */

    public DriveFirmwareStatus startDownloadProcess(SymbolApiDiskDriveSet[] diskDriveSets) 
        throws CSMArrayException {

        SymbolApiDiskDriveSet set = null;
        ReturnCode rc = null;
        SYMbolAPIClientV1 client = null;
        ObjectBundle tmpObjectGraph = null;
        DriveFirmwareDownload driveFirmwareDownload = null;
        DriveFirmwareStatus driveFirmwareStatus =  null;

        // Any exception inside this try lands in one of the catches below and is rethrown as a new
        // CSMArrayException carrying only the message, while the finally still disconnects.
        try {

            /* Connect to SymbolAPI */

            client = csmArray.connect();

            /* Get Object graph */

            tmpObjectGraph = SYMbolClient.getObjectGraph(csmArray, client);

            // The object graph, fetched before authorizing, is needed both to turn member
            // locations into drive references and later to name failing drives by tray and slot.
            authorize(client, csmArray.getPassword());
          
            /* create a new driveFirmwareDownload object */

            driveFirmwareDownload = new DriveFirmwareDownload();
          
            // downloadSets keeps the index order of diskDriveSets, and that index is what
            // sendDriveFirmwareImages later uses as each chunk's set id.
            DriveDownloadSet[] downloadSets = new DriveDownloadSet[diskDriveSets.length];

            for (int i = 0; i < diskDriveSets.length; i++) {
                
                set = diskDriveSets[i];
 
                DriveDownloadSet driveDownloadSet = new DriveDownloadSet();

                // getPackageSize throws for a missing, empty or non-regular image file, which
                // aborts the whole start before any request reaches the controller.
                driveDownloadSet.setDriveList(getReferenceToDrives(set.getMembers(), tmpObjectGraph));
                driveDownloadSet.setFileSize(getPackageSize(set.getPathToPkg()));
            
                downloadSets[i] = driveDownloadSet; 

            }

               
            /* Set the parallel download process */

            driveFirmwareDownload.setDownloadSet(downloadSets);
            
            /* Call the SymbolAPI method you wish to execute */
         
            Utility.print_debug("... ... Calling  client.startDriveFirmwareDownload()");

            // shouldRetry is forced true so the loop body runs at least once, which ensures rc is
            // set when the loop ends; nothing in the body clears it, so leaving the loop depends
            // on setReturnCode or the SYMbolClient call, which receives this, setting it false.
            shouldRetry=true;

            // retryCounter is inherited state reset here so a count from an earlier step does not
            // carry into this one.
            retryCounter = 0;

            while (shouldRetry) {

                /* Confirm that the client is connected */

                if (!csmArray.isConnected()) {

                    // A connection lost during an earlier attempt is reopened and reauthorized
                    // before the next attempt is sent.
                    client = csmArray.connect();                                       
                    authorize(client, csmArray.getPassword());
                                       
                }

                // The same request object is resent on every attempt, so a retry repeats the
                // identical sets and file sizes.
                driveFirmwareStatus = SYMbolClient.startDriveFirmwareDownload(csmArray, client, driveFirmwareDownload, this);
                rc = driveFirmwareStatus.getOverallStatus();
                setReturnCode(rc.getValue());
                
                Utility.print_debug("... ... Return from calling setReturnCode()");
                
                if (shouldRetry) {

                    try {
                                            
                        Utility.print_debug("... ... ... Should Retry Start Drive FW Download ... ... ...");

                    }
                    catch (Exception e)
                        {

                        }

                    // 29: bad active controller
                    if (rc.getValue() == 29) {

                        // On code 29 the connection is dropped and reopened so the next attempt
                        // goes over a new connection; any failure here is ignored and the
                        // connection check at the top of the loop tries again.
                        try { 
                                
                            if (csmArray.isConnected()) {
                                    
                                // Disconnect from old active controller    
                                csmArray.disconnect();                   
                            }

                            client = csmArray.connect();
                            authorize(client, csmArray.getPassword());

                            
                        }
                        catch (Exception e) 
                        {

                        }

                    }

                }
            }

            
            /* Check to see if the method succeeded */        
         
            if ((rc.getValue() != 1) &&
                (rc.getValue() != 256) &&
                (rc.getValue() != 257) &&
                (rc.getValue() != 255)
                ) {
             
                // Reached for any overall code other than 1, 256, 257 or 255; the per-drive report
                // uses the object graph fetched at the start to name each drive.
                Utility.reportReturnCodeError("Starting Drive Firmware Download", rc.getValue());
                reportDriveFirmwareStatusError
                    ("Starting The Parallel Drive Firmware Download Process",
                     driveFirmwareStatus.getDriveStatus(), tmpObjectGraph);

                // Debug mode only changes the message, which then carries the numeric code instead
                // of generic text; either way the catch below turns it into a CSMArrayException.
                if (Utility.getDebugMode()) {

                    throw new Exception("Error in executing SYMbolAPI command startDownloadProcess "
                                        + "(ReturnCode = " + new Integer(rc.getValue()) + ")");

                } else {
                    
                    
                    throw new Exception("Error detected while starting the parallel drive firmware process.");
                    
                }
            } else {
                
                Utility.print_debug("... client.startDriveFirmwareDownload() completed successfully.");
            }
            
        } catch (RPCError rpc) {
            
            // RPC errors are reported as a failure to connect, whichever call raised them.
            String str = "RPC error detected: " + rpc.getMessage()
                + "\nCould not connect to array.\n";

            System.out.println(str);
            
            Utility.printStackTrace(rpc);

            throw new CSMArrayException(str);
            
        } catch (IOException io) {
                
            System.out.println(io.getMessage());
            Utility.printStackTrace(io);
            throw new CSMArrayException(io.getMessage());
                
        } catch (CSMArrayConnectionException cce) {
                      
            System.out.println(cce.getMessage());
            Utility.printStackTrace(cce);
            throw new CSMArrayException(cce.getMessage());
           
        } catch (Exception e) {
                         
            System.out.println(e.getMessage());
                    
            Utility.printStackTrace(e);
            throw new CSMArrayException(e.getMessage());
        
        } finally {
       
            // Disconnect runs whenever a connection was opened, even after a failure, and a
            // failing disconnect is ignored so it cannot replace the exception already in flight.
            try {
                if (client != null) {  
                    
                    /* disconnect from the client */
                    
                    csmArray.disconnect();
                    
                }
            } catch (CSMArrayDisconnectException dce) {
            }

        }
            
        // Returns the status from the last attempt, whose per-drive entries the caller can still
        // inspect.
        return(driveFirmwareStatus);
        
    }
    
    /** 
     * 
     * Update the drives with the new firmware.
     *
     * @returns ReturnCode the return code from the SYMbolAPIClient 
     * 
     *
     */
    
    public ReturnCode updateFirmwareImages() throws CSMArrayException {
        
        ReturnCode rc = null;
        SYMbolAPIClientV1 client = null;
        
        try {
            
            
            /* Connect to the array */
            
            client = csmArray.connect();
            
            // updateDriveFirmware below receives only the array, the client and this; no drive
            // list or image is passed in this step.
            authorize(client, csmArray.getPassword());
            
            /* Call updateDriveFirmware */
            
            Utility.print_debug("... ... Calling  client.updateDriveFirmware()");

            // Same retry pattern as the start step: forcing shouldRetry true guarantees one call,
            // and the loop ends only when it is cleared outside this body.
            shouldRetry=true;

            retryCounter = 0;

            while (shouldRetry) {

                /* Confirm that the client is connected */

                if (!csmArray.isConnected()) {

                    client = csmArray.connect();                                       
                    authorize(client, csmArray.getPassword());
                                       
                }

                // Each attempt repeats the same parameterless request, after reconnecting if the
                // previous attempt left the array disconnected.
                rc = SYMbolClient.updateDriveFirmware(csmArray, client, this);

                setReturnCode(rc.getValue());

                Utility.print_debug("... ... Return from calling setReturnCode()");
                
                if (shouldRetry) {

                    try {
                                            
                        Utility.print_debug("... ... ... Should Retry Start Drive FW Download ... ... ...");

                    }
                    catch (Exception e)
                        {

                        }

                    // 29: bad active controller
                    if (rc.getValue() == 29) {

                        // Code 29 drops and reopens the connection before the next attempt; errors
                        // while doing so are ignored.
                        try { 
                                
                            if (csmArray.isConnected()) {
                                    
                                // Disconnect from old active controller    
                                csmArray.disconnect();                   
                            }

                            client = csmArray.connect();
                            authorize(client, csmArray.getPassword());

                            
                        }
                        catch (Exception e) 
                        {

                        }

                    }

                }
            }
            
            
            /* If method call was unsuccessful, throw an exception; otherwise report success */
            
            if (rc.getValue() != 1) {
                
              
                // Unlike the start step, only code 1 counts as success here, and no per-drive
                // report is printed.
                Utility.reportReturnCodeError("Updating Drive Firmware Images",rc.getValue());
                
                if (Utility.getDebugMode()) {
                                
                    throw new Exception("Error in executing SYMbolAPI command updateDriveFirmware "
                                        + "(ReturnCode = " + new Integer(rc.getValue()) + ")");
                    
                } else {
                    
                    
                    throw new Exception("Error detected during the update drive firmware process.");
                    
                }
                
              
            } else {


                Utility.print_debug("... client.updateDriveFirmware() completed successfully.");
                
            }
            
        } catch (Exception e) {
            
            // Every exception, including RPC and connection failures, lands here and is rewrapped
            // by message only, without a stack trace being printed.
            System.out.println(e.getMessage());
            
            throw new CSMArrayException(e.getMessage());
            
        } finally {
            
            try {
          
                if (client != null) {
                    
                    /* disconnect from the array */
                    
                    csmArray.disconnect();
              
                }
            } catch (CSMArrayDisconnectException dce) {
                
            }
          
        }
      
        // On success this is always a code of 1, since any other value throws above.
        return(rc);
        
    } 
  
  
    /** 
     * 
     * Send the firmware packages to the controllers.
     *
     *
     * @param   diskDriveSets  array of sets of disk drives to be updated.
     * 
     * @returns ReturnCode the return code form the SYMbolAPIClient
     *
     */
    public ReturnCode sendDriveFirmwareImages(SymbolApiDiskDriveSet[] diskDriveSets) 
        throws CSMArrayException {
      
        ReturnCode rc = null;
        SYMbolAPIClientV1 client = null;
        int bytesSent = 0;
        int bytesRead = 0;
        // Fixed chunk size in bytes; every chunk but the last of each image is exactly this long.
        int bytesPerBlock = 32768; 
        byte[] pkgBlock = null;
        RandomAccessFile file = null;
        DriveFirmwareChunkDescriptor driveFirmwareChunkDescriptor = null;
       
      
        /* 
         * 
         *  For each disk drive firmware package, send the 
         *  drive firmware package to the controllers. 
         */


      
        try {
          
            /* Connect to the array */
          
            client = csmArray.connect();
          
            // One connection serves all sets and chunks; it is replaced only inside the retry
            // loop.
            authorize(client, csmArray.getPassword());
          
            /*  Open firmware file */

            for (int setOfPackages=0; setOfPackages < diskDriveSets.length; setOfPackages++) {

                // Each image is opened read-only, closed at the end of its set, and the last one
                // is closed again in the finally if the set aborts midway.
                file = new RandomAccessFile(diskDriveSets[setOfPackages].getPathToPkg(), "r");

                // offsetToImg is always 0, so the whole file, from its first byte, is streamed.
                int offsetToImg = 0;
                driveFirmwareChunkDescriptor = new DriveFirmwareChunkDescriptor();
                // The set id is this set's index in diskDriveSets, matching the position of its
                // download set in startDownloadProcess.
                driveFirmwareChunkDescriptor.setSetId(setOfPackages);

                long totalFileSize = file.length()-offsetToImg;
                bytesSent = 0;
                bytesRead = 0;
                file.seek(offsetToImg);

                // The first buffer is a full block, or the whole file when smaller; a 10,000-byte
                // image gets a 10,000-byte buffer and goes in a single chunk.
                pkgBlock = new byte[(totalFileSize >= bytesPerBlock) ? bytesPerBlock : (int) totalFileSize];

                // Stream the contents of the firmware image
      
                long bytesRemaining = totalFileSize - (bytesSent + bytesRead);

                Utility.print_debug("... ... Start to send drive firmware in parallel for " + diskDriveSets[setOfPackages].getType());
                Utility.print_debug("... ... Initial amount of bytes to send : " + bytesRemaining);

                // Example for a 70,000-byte image: chunks of 32768 at offset 0 and 32768 at offset
                // 32768, then 4464 at offset 65536, after which 0 bytes remain and the loop ends.
                while(bytesRemaining > 0) {

                    // transfer the current block

                    bytesSent += bytesRead;

                    // Reads up to the buffer's length from the current file position; the end of
                    // file gives -1.
                    bytesRead = file.read(pkgBlock);

                    // A read of zero or -1 while bytes still remain means the file ended early, so
                    // all remaining sets are abandoned.
                    if (bytesRead <= 0) {
                        
                        throw new Exception("Error - Unexpected EOF detected processing file: " + 
                                            diskDriveSets[setOfPackages].getPathToPkg() + "\n");
                    } 

                    driveFirmwareChunkDescriptor.setOffset(bytesSent);

                    // The descriptor holds this buffer; a new buffer is allocated below for the
                    // next chunk rather than overwriting this one.
                    driveFirmwareChunkDescriptor.setFirmwareChunkImage(pkgBlock);

                    // Retry state is reset per chunk, and a retry resends the same offset and data
                    // after any reconnect.
                    shouldRetry=true;

                    retryCounter = 0;

                    while (shouldRetry) {

                        /* Confirm that the client is connected */

                        if (!csmArray.isConnected()) {

                            client = csmArray.connect();                                       
                            authorize(client, csmArray.getPassword());
                                       
                        }

                        Utility.print_debug("... ... Calling  client.sendDriveFirmware()");
                
                        rc = SYMbolClient.sendDriveFirmware(csmArray, client, driveFirmwareChunkDescriptor, this);
                
                        setReturnCode(rc.getValue());

                        Utility.print_debug("... ... Return from calling setReturnCode()");
                
                        if (shouldRetry) {

                            try {
                                
                                Utility.print_debug("... ... ... Should Retry Start Drive FW Download ... ... ...");

                            }
                            catch (Exception e)
                                {

                                }

                            // 29: bad active controller
                            if (rc.getValue() == 29) {

                                try { 
                                
                                    if (csmArray.isConnected()) {
                                    
                                        // Disconnect from old active controller    
                                        csmArray.disconnect();                   
                                    }

                                    client = csmArray.connect();
                                    authorize(client, csmArray.getPassword());

                            
                                }
                                catch (Exception e) 
                                    {

                                    }

                            }

                        }
                    }
                    // Remaining bytes are computed after the send, and the next buffer is sized so
                    // the last chunk fits exactly; zero remaining gives an empty buffer and ends
                    // the loop.
                    bytesRemaining = totalFileSize - (bytesSent + bytesRead);

                    if (bytesRemaining >= bytesPerBlock) {
                        pkgBlock = new byte [bytesPerBlock];
                    } else {
                        pkgBlock = new byte [(int)bytesRemaining];
                    }

                    Utility.print_debug("... ... Total firmware size: " + Long.toString(totalFileSize) + " bytes     Sent: " + 
                                        Integer.toString(bytesSent + bytesRead) + " bytes     Segment Size: "
                                        + Integer.toString(bytesRead) + " bytes");


                    
                    /* If method call was unsuccessful, break from the loop and throw an exception */
                    /* 66: drive download completed */
                    
                    if ((rc.getValue() != 1) &&
                        (rc.getValue() != 66)) {
                    
                        // Each chunk's reply must be 1 or 66; anything else abandons the remaining
                        // chunks and sets.
                        Utility.reportReturnCodeError("Sending Drive Firmware Images", rc.getValue());
                        
                        if (Utility.getDebugMode()) {
                            
                            throw new Exception("Error in executing SYMbolAPI command sendDriveFirmwareImages "
                                                    + "(ReturnCode = " + new Integer(rc.getValue()) + ")");
                            
                        } else {
                            
                            throw new Exception("Error detected while sending drive firmware packages");
                            
                        }
                    
                    
                    } else if (rc.getValue() == 66) {
                                                                        
                        // Code 66 is logged as this image being fully transferred; the loop still
                        // ends only when no bytes remain.
                        Utility.print_debug("... ... \nThe disk drive firmware image  for \"" 
                                            + diskDriveSets[setOfPackages].getType() + "\" was successfully transferred!");
                      
                    }
                }
                
                // Closing here keeps one file open at a time as the outer loop moves to the next
                // set.
                file.close();

                /* Report success for this package */
                
                if (rc.getValue() == 1) {
                    // Logged only when the final chunk's reply was 1; a set whose last reply was
                    // 66 was already reported inside the loop.
                    Utility.print_debug("... ... Package [" + (setOfPackages+1) + "] " + "was transferred successfully.");
                } 
            }


            // Checks only the reply to the final chunk of the final set; any earlier failing reply
            // would already have thrown.
            if (rc.getValue() == 1) {

                Utility.print_debug("... All requests to client.sendDriveFirmware()) completed successfully.");
                                                                                                                                         
            } 
            
            
        } catch (Exception e) {
            
            System.out.println(e.getMessage());
            
            throw new CSMArrayException(e.getMessage());
            
        } finally {
            
            try {
          
                if (client != null) {
                    
                    /* disconnect from the client */
                    
                    csmArray.disconnect();
                    
                }
            } catch (Exception dce) {
                
            }
            // Closing a file already closed at the end of its set has no effect, as the Closeable
            // contract states.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
            
        }
        
        // Returns the reply to the last chunk sent, which is 1 or 66 when no exception was thrown.
        return(rc);
        
    }
  
    
    /** 
     * 
     * Monitor the progress of the firmware download.
     *
     * 
     */
  
  
    public void monitorProgress() throws CSMArrayException { 
      
        SYMbolAPIClientV1 client = null;

        ReturnCode rc = null;
        DriveFirmwareStatus driveFirmwareStatus =  null;
        ObjectBundle tmpObjectGraph = null;

        try {

            /* Connect to the array */

            client = csmArray.connect();

            // The object graph is kept so that a failure report can name each drive by tray and
            // slot.
            tmpObjectGraph = SYMbolClient.getObjectGraph(csmArray, client);

            authorize(client, csmArray.getPassword());

            /* Call getDriveFirmwareDownloadProgress */

            Utility.print_debug("... ... Calling client.getDriveFirmwareDownloadProgress()");

            // First poll; its overall status decides whether the loop below runs at all.
            driveFirmwareStatus = SYMbolClient.getDriveFirmwareDownloadProgress(csmArray, client, this);
            
            rc = driveFirmwareStatus.getOverallStatus();

            // 77: download still in progress, keep polling
            while (rc.getValue() == 77) {

                // Polls back to back with no pause, no code 29 handling and no attempt limit, so
                // polling continues until the controller reports another overall status or a call
                // throws.
                driveFirmwareStatus = SYMbolClient.getDriveFirmwareDownloadProgress(csmArray, client, this);

                rc = driveFirmwareStatus.getOverallStatus();
            }

            
            /* Check to see if the method succeeded */        
         
            if (rc.getValue() != 1) {
             
                // Any final status other than 1 prints the overall code and every drive's status
                // before failing.
                Utility.reportReturnCodeError("Monitoring Drive Firmware Download Process", rc.getValue());
                reportDriveFirmwareStatusError
                    ("Monitoring Drive Firmware Download Process",
                     driveFirmwareStatus.getDriveStatus(), tmpObjectGraph);

                if (Utility.getDebugMode()) {

                    throw new Exception("Error in executing SYMbolAPI command driveFirmwareStatus.getOverallStatus "
                                        + "(ReturnCode = " + new Integer(rc.getValue()) + ")");

                } else {
                    
                    
                    throw new Exception("Error detected while monitoring drive firmware update status.");
                    
                }

            } else {
              
                Utility.print_debug("... client.getDriveFirmwareDownloadProgress() indicates that all drive " +
                                    " updates completed successfully.");
            }

            

        } catch (Exception e) {

            // Every exception, including one raised by the polling calls, is rewrapped by message
            // only as a CSMArrayException.
            System.out.println(e.getMessage());
      
            throw new CSMArrayException(e.getMessage());

        } finally {
            
            try {
                  
                if (client != null) {

                    /* disconnect from the client */
                      
                    csmArray.disconnect();
                    
                }
            } catch (Exception dce) {

            }

        }
    }

    /**
     * Prints two lines per entry in driveStatusStructure, the activity and the drive's tray[slot]
     * with a text for its download status, for every entry including those with status 1. Each
     * drive is found by its reference in the object graph, then its tray through the location's
     * tray reference. Example: tray 1, slot 4 with status 8 prints Status for drive 1[4] " had
     * failed update".
     */
    private static void reportDriveFirmwareStatusError(String activity, 
                                                       DriveDownloadDriveStatus[] driveStatusStructure,
                                                       ObjectBundle tmpObjectGraph) {

        /*
         DriveDownloadStatus values:
         mtemDriveDownloadOk                 = 1 
         mtemDriveDownloadInvalidDriveRef    = 2
         mtemDriveDownloadDuplicateDrive     = 3
         mtemDriveDownloadNotAttempted       = 4
         mtemDriveDownloadInvalidState       = 5
         mtemDriveDownloadInProgress         = 6
         mtemDriveDownloadPartialDownload    = 7
         mtemDriveDownloadFailedDownload     = 8 

         */
      
        DriveDownloadStatus dds = null;
        Drive drive = null;
        Location location = null;
        Tray tray = null;
        String statusDescription = null;
            
        /*
         *
         * Print out the status of each disk drive
         *
         */

        for (int driveStatusCounter = 0; 
             driveStatusCounter < driveStatusStructure.length; 
             driveStatusCounter++) {
            
            // Each entry is resolved through the same object graph, so the graph must describe the
            // drives the controller reported on.
            drive = Utility.findDrive(tmpObjectGraph, driveStatusStructure[driveStatusCounter].getDriveRef());
            location = drive.getPhysicalLocation(); 

            /* setup the tray position - [tray][slot] */

            tray = Utility.findTray(tmpObjectGraph, location.getTrayRef());

            dds = driveStatusStructure[driveStatusCounter].getStatus();

            statusDescription = "";

            // Values 1 to 8 map to fixed texts; anything else prints its raw number, e.g. 9 gives
            // "unknown drive download status [9]".
            switch (dds.getValue()) {

            case 1:   // success value 

                statusDescription = " is okay";
                break;

            case 2:

                statusDescription = " is an invalid drive reference";
                break;

            case 3:

                statusDescription = "duplicate drive";
                break;

            case 4:

                statusDescription = " is not attempted";
                break;

            case 5:

                statusDescription = " is in an invalid state";
                break;
                
            case 6:

                statusDescription = " is in progress";
                break;

            case 7:
          
                statusDescription = " is partially updated";
                break;

            case 8:

                statusDescription = " had failed update";
                break;

            default:

                statusDescription = "unknown drive download status [" + dds.getValue() + "]";
            }

            // The activity line is repeated before each drive, so a report on three drives prints
            // it three times.
            System.out.println("Error detected while \"" + activity + "\".");
            System.out.println("Status for drive " + tray.getTrayId()
                               + "[" + location.getSlot() + "] \"" + statusDescription + "\"");
        }
    }
}
