/*
 * Base class for controller firmware updaters. It holds the array being updated and its baseline,
 * and authorizes a SYMbol client with a password tied to the array's current config generation. It
 * turns procedure return codes into retry flags and counters that subclasses can read to decide
 * whether to repeat a step. It also snapshots both controllers' SAData into protected fields, and
 * after activation polls a controller until its boot time differs from an old SAData and its
 * reported version matches the expected one.
 */
package com.sun.oz.updaters;

import com.sun.oz.baseline.Baseline;
import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayConnectionException;
import com.sun.oz.devices.CSMArrayDisconnectException;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.util.SYMbolClient;
import com.sun.oz.util.Utility;

import devmgr.versioned.jrpc.RPCError;
import devmgr.versioned.symbol.ChangeQueryDescriptor;
import devmgr.versioned.symbol.ProcedureTimeout;
import devmgr.versioned.symbol.SAData;
import devmgr.versioned.symbol.SYMbolAPIClientV1;
import devmgr.versioned.symbol.SYMbolAuthGenerator;

import java.io.IOException;
import java.net.InetAddress;

//--------------------------------------------------------
// CSMUpdater is a basic class that the specific controller updaters
// extend.  It provides some basic methods that are shared amongst
// all the updaters.
//--------------------------------------------------------
public class CSMUpdater {

   protected boolean debug = true;

   /**
    * Retry limits. With MAX_TRIES 25 and MAX_WAIT 500 ms, busy-controller retries sleep at most
    * about 12.5 s in total. With MAX_DOWNLOAD_TRIES 5 and MAX_DOWNLOAD_WAIT 60000 ms, download
    * retries sleep up to five minutes.
    */
   protected static final int MAX_TRIES           = 25;
   protected static final int MAX_WAIT            = 500;
   protected static final int MAX_DOWNLOAD_TRIES  = 5;
   protected static final int MAX_DOWNLOAD_WAIT   = 60000;
   /**
    * Because waitForReboot makes at most this many connection attempts, it gives up after about
    * six minutes of sleeping.
    */
   protected static final int MAX_WAIT_REBOOT     = 6;   // number of one-minute waits for a reboot

   protected Baseline baseline       = null;
   protected CSMArray csmArray       = null;

   // values dealing with retries
   protected boolean shouldRetry    = true;
   /**
    * Counts busy-code results; nothing in this class resets it, so a reused updater keeps counting
    * from its previous total.
    */
   protected int retryCounter       = 0;

   protected boolean retryDownload        = true;
   /**
    * Counts download-code results; like retryCounter, it is never reset in this class.
    */
   protected int retryDownloadCounter     = 0;
   
   // lastConfigGenNumber is used to cache the most recently retrieved
   // config generation number.
   private long lastConfigGenNumber = -1;

   /**
    * Set by snapshotSAData to the primary and alternate controllers' data; both stay null until
    * that method succeeds.
    */
   protected SAData snapshotPrimary   = null;
   protected SAData snapshotAlternate = null;
   
   // constructor
   //---------------------------------------------------
   public CSMUpdater(CSMArray c) {
      csmArray = c;
      // The array must be non-null, and its baseline is fetched once, here at construction.
      baseline = csmArray.getBaseLine();
   }


   // getCurrentConfigNumber - refreshes the current configuration number
   //------------------------------------------------------------
   private long getCurrentConfigNumber(SYMbolAPIClientV1 client, long oldConfigNumber) 
      throws IOException, RPCError 
   {
      // Sets a max wait of 0 and passes the cached generation (-1 before the first refresh) as the
      // last known value, then returns the generation the array reports.
      ChangeQueryDescriptor cd = new ChangeQueryDescriptor();
      cd.getLastKnown().setConfigGeneration(oldConfigNumber);
      cd.getLastKnown().setLastCriticalMelSeqNumber(-1);
      cd.setMaxWait(0);
      
      client.setTimeout(new ProcedureTimeout().getProcTimeout(48));
      return client.getChangeState(cd).getConfigGeneration();
   }


   // authGenerator
   // The current config number on the array is needed for authorization, so
   // it is refreshed before every authorization.
   //-----------------------------------------------------------
   private void authGenerator(SYMbolAPIClientV1 client, String csmSecurityPassword) 
      throws IOException, RPCError, CSMArrayConnectionException, CSMArrayDisconnectException 
   {
      // get the latest configuration number synchronously
      lastConfigGenNumber = getCurrentConfigNumber(client, lastConfigGenNumber);
      
      // The SA id is fetched over the same client, so the client must already hold a live
      // connection to the array.
      SYMbolAuthGenerator auth = new SYMbolAuthGenerator(client.getLocalAddress(), (SYMbolClient.getSAData(csmArray, client)).getSaId());
      auth.setConfigGeneration(lastConfigGenNumber);
      auth.setPassword(csmSecurityPassword);

      client.setTimeout(new ProcedureTimeout().getProcTimeout(48));
      // The generator is attached only after its generation and password are set, so the client
      // never holds a partly configured generator.
      client.setAuthGenerator(auth);
   }

    
   // authorize - authorize a controller for firmware activation 
   //-------------------------------------------------------------
   public void authorize(SYMbolAPIClientV1 client, String csmSecurityPassword) 
      throws IOException, RPCError, CSMArrayConnectionException, CSMArrayDisconnectException 
   {
      // Each call refreshes the config generation before rebuilding the generator, so calling it
      // again after a configuration change picks up the new number.
      authGenerator(client, csmSecurityPassword);
   }

   // Set Return Code
   public void setReturnCode(int retcode) throws IOException, RPCError {

      Utility.print_debug("Setting return code:" + retcode + " with retry counter:" + retryCounter);

      // Codes 3 and 29 sleep MAX_WAIT and allow another attempt until the limit is reached, while
      // blocking download retries. Code 97 sleeps a full minute and changes only retryDownload,
      // leaving shouldRetry as it was. Every other code, listed or not, clears both flags.
      switch (retcode) {
         case 3 : 
         case 29:
            retryWait();
            // The counter is pre-incremented: on the 25th busy code it becomes 25, and since 25 <
            // 25 is false, shouldRetry turns off after 25 waits.
            shouldRetry = (++retryCounter < MAX_TRIES);
            retryDownload = false;
            break;

        case 97:
            try{
               Thread.sleep(MAX_DOWNLOAD_WAIT);
            } catch(InterruptedException e) {;}

            // Example: the fifth 97 code makes the counter 5, so retryDownload becomes false after
            // five one-minute sleeps.
            retryDownload = (++retryDownloadCounter < MAX_DOWNLOAD_TRIES);

            Utility.print_debug("Setting return code:" + retcode + " with retry Download counter:" + retryDownloadCounter);
            break;

         // Codes 0, 1, 14 and 66 end retrying exactly as the default branch does.
         case 0 : 
         case 1 : 
         case 14: 
         case 66: 
            shouldRetry = false;
            retryDownload = false;
            break;

         default                                         :
            shouldRetry = false;
            retryDownload = false;
            break;
      }
   }

   /**
    * Short pause between busy retries; an interrupt ends the sleep early and is not rethrown.
    */
   private void retryWait() {

      Utility.print_debug("Controller must be busy - sleep a little");
      try{
         Thread.sleep(MAX_WAIT);
      } catch(InterruptedException e) {;}
   }

   //----------------------------------------------------
   // snapshotSAData - save SAData data before updating. 
   //----------------------------------------------------
   public void snapshotSAData() throws CSMArrayException {

      SYMbolAPIClientV1 client = null;

      try {
		/* Get Primary's SaData */
		client = csmArray.connect();
		// Primary data is read and its connection closed before the alternate controller is
		// contacted.
		snapshotPrimary = SYMbolClient.getSAData(csmArray, client);
		csmArray.disconnect();

		/* Get Alternate's SaData */
		client = csmArray.connectAlternate();
		snapshotAlternate = SYMbolClient.getSAData(csmArray, client);
         csmArray.disconnect();

      }  catch (Exception e) {

		Utility.print_debug("snashotSAData failed.");
         // A failure in any connect or read becomes a CSMArrayException, whose message adds that a
         // controller is unreachable; the original exception is not chained.
         throw new CSMArrayException(e.getMessage() + "\n"
               + "One of the controllers is not reachable.");

      } finally {

         // Runs on both success and failure, so a connection left open by a failed read is closed;
         // errors from this extra disconnect are ignored.
         try {
      	  	csmArray.disconnect();
         } catch (Exception err) {;}
      }
   }


   //-------------------------------------------------------------
   // waitForReboot - After firmware activation, the controller will reboot and 
   // consume a lot of time.  This method checks for controller reboot, 
   // blocking on the sleep as required otherwise.  
   //-------------------------------------------------------------
   public void waitForReboot(InetAddress addr, 
                             SAData oldSAData, 
                             String version, 
                             String type) 
      throws CSMArrayException 
   {

      SYMbolAPIClientV1 client = null;
      SAData saData = null;
      boolean found = false;

      // Counts the seconds actually slept; it is used only in the failure message.
      int accum = 0;
 

      // Polls at most MAX_WAIT_REBOOT times, stopping early once isRebootComplete succeeds.
      for (int i=0; (i<MAX_WAIT_REBOOT) && !found ; i++) {

         try {

            // A connect or read failure is treated as "still rebooting": the catch sleeps a minute
            // and continues, and the finally still disconnects before the next attempt.
            client  = csmArray.connect(addr);
            saData  = SYMbolClient.getSAData(csmArray, client);
         }  catch (Exception e) {
            try {
               Utility.print_debug("... ... controller not ready yet.");
               csmArray.disconnect();
               Thread.sleep(60000);	 // sleep for 1 minute.
               accum = accum + 60;
            } catch (Exception ie) {;}
            continue;
         } finally {
            try {
               csmArray.disconnect();
            } catch (Exception e) {;}
         }

         Utility.print_debug("... ... connection has been made.");

         // Reaching the controller is not enough: its boot time must differ from the old data and
         // its version must match.
         if (isRebootComplete(oldSAData, saData, version, type)) {
            Utility.print_debug("... ... reboot completed.");
            found = true;
         }
         else {
            try {
               Thread.sleep(60000);	 // sleep for 1 minute.
               accum = accum + 60;
            } catch (Exception e) {;}
         }
      }

      // Example: if all six polls fail, each one sleeps 60 s, so the message reports 360 seconds.
      if (!found) {
         Utility.print_debug("... ... cannot wait any longer");
         throw new CSMArrayException("Unable to verify that the array was installed " +
                                     " with the new firmware (" + version +    ")" +
                                     " within " + accum + " seconds");
      }
   }


   //------------------------------------------------------------------------
   // isRebootComplete - 
   //------------------------------------------------------------------------
   public boolean isRebootComplete(SAData oldSAData, SAData newSAData, String version, String type) {

      String myVersion = "";

      // An unchanged boot time means the controller has not rebooted yet, so the version is not
      // checked.
      if (oldSAData.getBootTime() == newSAData.getBootTime()) {
         Utility.print_debug("... ... new boot time found.");
         return false;
      }

      // For type CRM-F the app version bytes are converted to text; for any other type the trimmed
      // NVSRAM version is used.
      if (type.compareTo("CRM-F") == 0) {
         myVersion = Utility.bytesToString(newSAData.getAppVersion());
      }
      else {
         myVersion = newSAData.getNvsramVersion().trim();
      }
    
      Utility.print_debug("... ... version is " + myVersion);
      Utility.print_debug("... ... baseline is " + version);
      
      // Exact, case-sensitive match against the expected version; a rebooted controller reporting
      // any other version returns false.
      if (version.compareTo(myVersion) == 0) {
         Utility.print_debug("... ... Controller is now at version " + myVersion);
         return true;
      }
      else {
         // this is a pretty bad case.  
         return false;
      }
   }
}
