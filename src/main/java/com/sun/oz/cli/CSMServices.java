/*
 * Runs a command-line tool that installs patches on storage arrays or undoes a past patch session.
 * `main` parses the options with `GetOpt`, checks their combinations and stores them through the
 * setters, then calls `installPatches` or `undoLastSession` on a single `CSMServices` instance.
 * The install path runs `analyze`, then `display`, then `promptForDiskDriveUpdate`, then updates
 * each chosen array and records it in the `AuditManager`. `analyze` itself calls
 * `getArraysToUpgrade`, which splits the server's arrays into healthy and critical ones. The steps
 * pass their results through instance fields (`dpArray`, `csmArrayList`, `csmArrays`,
 * `csmArraysToUpgrade`) in that order, and the `Cancel` singleton is checked between steps. The
 * `exception` flag decides whether `systemExit` really ends the process or only writes an error
 * marker file and returns.
 */
package com.sun.oz.cli;

import com.sun.netstorage.fm.storade.service.StoradeException;
import com.sun.netstorage.fm.storade.service.device.DeviceProperties;
import com.sun.oz.baseline.Baseline;
import com.sun.oz.devices.CSMArray;
import com.sun.oz.devices.CSMArrayException;
import com.sun.oz.patch.MalformedPatchException;
import com.sun.oz.patch.PatchID;
import com.sun.oz.progressbar.ProgressBar;
import com.sun.oz.util.AuditManager;
import com.sun.oz.util.Cancel;
import com.sun.oz.util.GetOpt;
import com.sun.oz.util.ShutDownThread;
import com.sun.oz.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/** <I>CSMServices</I> contains the main entry point for Sun StorEdge 6130 Array
  * Patching utility. It parses the command line arguments and calls the
  * appropriate functions to Install the patches system, undo the previous
  * session of upgrading, display the usage and exit the program.
  *
  * @see com.sun.oz.devices.CSMArray
  * @see com.sun.oz.baseline.Baseline
  * @see com.sun.oz.devices.CSMArrayException
  * @see com.sun.oz.cli.StadeServer
*/
public final class CSMServices
{
    /** List of available command-line options.
      */
    private static final String validArgs = "dfhn:p:a:s:ui";

    /** CSMArray objects associated with this CSMServices. Used as a
      * handle to interact with the devices in the Sun StorEdge 6130 array.
      */
    private CSMArray csmArray = null;

    /** Baseline object associated with this CSMServices.
      */
    private Baseline baseline;

    /** The sessionID String, which is specified with -n option.
      */
    private String sessionIDStr = null;

    /** The patchID String, which is specified with -p option.
      */
    private String patchIDStr = null;

    /** IP address of the Server hosting Storage A.D.E.
      */
    private InetAddress serverIp = null;

    /** Contains all the arrays as DeviceProperties.
      */
    private DeviceProperties[] dpArray = null;

    /** The total number of DeviceProperties.
      */
    private int dpArrayLen = 0;

    /** Contains all the arrays that are in a bad state as
      * DeviceProperties.
      */
    private DeviceProperties[] dpBadArray = null;

    /** The total number of "bad" DeviceProperties.
      */
    private int dpBadArrayLen = 0;

    /** Stade Server reference used to get a list of devices.
      */
    private StadeServer stadeServer = null;

    /** Vector that holds the list of CSMArrays. Used as
      * temporary holding stated before the arrays are displayed.
      */
    private Vector csmArrayList = new Vector ();

    /** The total number of CSMArrays. Used to remove the objects
      * from CSMArray list.
      */
    private int csmArrayListLen = 0;

    /** List of csm arrays to manipulate for patching.
      */
    private CSMArray[] csmArrays = null;

    /** Length of csmArrays.
      */
    private int csmArraysLen = 0;

    /** Contains individual CSMArrays to upgrade as CSMArrays.
      */
    private CSMArray[] csmArraysToUpgrade = null;

    /** The total number of CSMArrays.
      */
    private int csmArraysToUpgradeLen = 0;

    /** Contains a list of individual CSMArrays to upgrade.
      */
    private Vector csmArraysToUpgradeList = new Vector ();

    /** Instance of Cancel class.
      */
    private Cancel cancel = Cancel.getInstance ();

    /** AuditManager instance that will be used by classes in this package
      */
    private AuditManager auditManager;

    /** Debug flag.
      */
    private boolean debug = true;

    /** This flag indicates whether an Exception occurred during the session.
      * If  the value is set to false, it indicates that there were no
      * exceptions.
      * Otherwise, it indicates that an exception occurred.
      * Based on the value of this flag, systemExit decides whether to exit.
      */
    private boolean exception = false;

    /** Main entry point.
      * <P>
      * Parses the command-line options.
      * @param args  Command-line arguments.
    */

    public static void main(String[] args)
    {
        // Option arguments are kept here until the option combinations have been checked. Each
        // `int` below is a 0/1 flag that records whether its option letter has been seen.
        String sessionID = null;
        String patchID = null;
        String saAgent = null;
        // `validArgs` is the option string given to `GetOpt`; the letters n, p and s are the ones
        // whose arguments are read with `getOptionArg` below.
        GetOpt go = new GetOpt(args, validArgs);
        // The instance carries all state for the run, and it lets the static code call the
        // instance method `systemExit`.
        CSMServices csmServices = new CSMServices();
        int c=0;
        // Set to 1 when any option letter appears a second time; checked only after the whole
        // command line has been read.
        int invalid = 0;

        int debugOpt = 0;
        int force = 0;
        int install = 0;
        int np = 0;
        int pat = 0;
        int sa = 0;
        int undo = 0;
        int help = 0;

        // Add shut down thread
        ShutDownThread shutDown= null;

        // Everything from option parsing to the install or undo run sits in this block. Argument
        // errors, such as a malformed patch id or a non-numeric session id, fall to the catches
        // below and exit with code 1.
        try
        {
            // Initialize the forceCancel flag to false
            Cancel.getInstance ().setForceCancel (false);
            // Code to add shutdownthread
            shutDown = new ShutDownThread ();

            // If the hook cannot be registered, the message is printed and the run goes on without
            // the hook.
            try
            {
                // Register shutDown thread with the runtime.
                Runtime.getRuntime().addShutdownHook(shutDown);
                Utility.print_debug ("[Main thread] Shutdown hook added");
            }
            catch (Throwable thr)
            {
                System.out.println ("[Main thread] Could not add Shutdown hook");
            }
            // Options are read until `getNextOption` returns -1.
            while ( (c = go.getNextOption ()) != -1 )
            {
                switch ((char)c)
                {
                // Each case follows one pattern: the first time a letter appears, its flag is set
                // (and for n, p and s its argument is stored); a repeat sets `invalid`. For
                // example, "-d -d" leads to the duplicate error and exit code 1 after the loop.
                case 'd':
                    if (debugOpt != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        debugOpt = 1;
                    }
                    break;
                case 'f':
                    if (force != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        force = 1;
                    }
                    break;
                case 'h':
                    if (help != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        help = 1;
                    }
                    break;
                case 'i':
                    if (install != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        install = 1;
                    }
                    break;
                case 'n':
                    if (np != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        sessionID = go.getOptionArg ();
                        np = 1;
                    }
                    break;
                case 'p':
                    if (pat != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        patchID = go.getOptionArg ();
                        pat = 1;
                    }
                    break;
                case 's':
                    if (sa != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        saAgent = go.getOptionArg ();
                        sa = 1;
                    }
                    break;
                case 'u':
                    if (undo != 0)
                    {
                        invalid = 1;
                    }
                    else
                    {
                        undo = 1;
                    }
                    break;
                // An unknown letter only prints a notice, and parsing continues with the next
                // option.
                default:
                    System.out.println ("Ignoring invalid option." );
                }
            }
            //check for invalid combinations of options
            if (invalid != 0)
            {
                // `systemExit(1)` with `exception` false calls `System.exit`, so nothing after
                // this runs when duplicates were found.
                System.err.println ("Error: One or more duplicate options were detected.");
                csmServices.systemExit (1);
            }
            // Asking for help, or giving no arguments at all, prints usage and exits with code 0
            // before any other check.
            if (help != 0 || args.length < 1)
            { usage (); csmServices.systemExit (0);}

            //setting the debug mode and force mode
            if (debugOpt != 0)
            {
                // The debug mode is kept globally in `Utility` and governs the later `print_debug`
                // calls; the "Shutdown hook added" message above is printed before this is set.
                Utility.setDebugMode (true);
            }
            else
            {
                Utility.setDebugMode (false);
            }
            if (force != 0)
            {
                // The force mode is also stored globally in `Utility`, for other classes to read.
                Utility.setForceMode (true);
            }
            else
            {
                Utility.setForceMode (false);
            }
            // Undo cannot be combined with install or with a patch id. This also guarantees that
            // at most one of the install and undo branches at the end runs.
            if ((undo != 0) && (install != 0 || pat != 0 || help != 0))
            {
                System.err.println ("Option u may not appear with i, p or h.");
                usage ();
                csmServices.systemExit (1);
            }
            // A session id is only accepted together with -i or -u. `setSessionID` parses it, so a
            // non-numeric value throws `NumberFormatException`, which the
            // `IllegalArgumentException` catch below handles.
            if (np != 0)
            {
                if (install == 0 && undo == 0)
                { usage(); csmServices.systemExit(1); }
                else
                    csmServices.setSessionID(sessionID);
            }
            // A patch id is only valid with -i. `setPatchID` may throw `MalformedPatchException`,
            // which goes to its own catch below.
            if (pat != 0)
            {
                if (install != 0)
                {
                    csmServices.setPatchID (patchID);
                }
                else
                { usage (); csmServices.systemExit (1);}
            }
            // The server name is resolved right away. If it cannot be resolved, `serverIp` stays
            // null and the default server is used later.
            if (sa != 0)
            {
                if (install != 0 || undo != 0)
                    csmServices.setSAAgent (saAgent);
                else { usage(); csmServices.systemExit(1); }
            }
            //check whether only one of the options (upgrade/downgrade) was specified
            if ( (install == 0) && (undo == 0) )
            {
                // This runs when neither mode was requested; the case with both modes was already
                // rejected above.
                System.err.println ("Either option i or option u should be specified.");
                usage();
                csmServices.systemExit (1);
            }
            //check for the required option arguments
            if ( install != 0 )
            {
                // An install needs all three of a session id, a patch id and a server. For
                // example, "-i -n 5 -p X" without -s prints this error and exits with code 1.
                if (np == 0 || pat == 0 || sa == 0 )
                {
                    System.err.println ("Option i requires options n, p and s to be specified.");
                    usage ();
                    csmServices.systemExit (1);
                }
                else
                    csmServices.installPatches();
            }
            // An undo needs a session id and a server but no patch id, because the patch for each
            // array comes from the audit records.
            if ( undo != 0 )
            {
                if (np == 0 || sa == 0 )
                {
                    System.err.println ("Option u requires options s and n to be specified.");
                    usage ();
                    csmServices.systemExit (1);
                }
                else
                    csmServices.undoLastSession();
            }
        }
        catch (IllegalArgumentException ex)
        {
            // This also catches `NumberFormatException` from `setSessionID`, since it is a
            // subclass of `IllegalArgumentException`.
            System.err.println (ex.getMessage() );
            usage ();
            csmServices.systemExit (1);
        }
        catch (MalformedPatchException ex)
        {
            // Raised by `setPatchID` when the `PatchID` constructor rejects the -p value.
            System.err.println (ex.getMessage() );
            usage ();
            csmServices.systemExit (1);
        }
        catch (Exception ex)
        {
            // Any other failure prints its stack trace and the tool version, then exits with code
            // 1.
            System.err.println ("Caught Exception: " + ex.getMessage() );
            ex.printStackTrace ();
            System.err.println (Version.getVersion ());
            csmServices.systemExit (1);
        }
        finally
        {
            // Reached only when `main` returns without `System.exit`, because `System.exit` does
            // not return. Any exception while removing the hook is reported and ends the run with
            // code 1.
            try
            {
                // Remove shutdownhook
                Runtime.getRuntime().removeShutdownHook(shutDown);
            }
            catch (Exception ex)
            {
                System.err.println (ex.getMessage() );
                System.err.println(Version.getVersion());
                csmServices.systemExit (1);
            }
        }
    }

    /** This function prints the CSMServices usage.
      */
    private static void usage ()
    {
        // The usage text goes to standard error, with the version string printed first.
        System.err.println(Version.getVersion());
        System.err.println ();
        // The printed synopsis lists only -i, -p, -s, -h and -u.
        System.err.println
        ("usage:\tcsmsvc [-i [-p patch_ID] [-s storadeAgent]] [-h]\n\t" +
         "[-u [-s storadeAgent]]\n\n\tWhere:\n");
        System.err.println ("\t-i\tInstalls the patches that are required by this host\n\t\tsystem");
        System.err.println ("\t-u\tUndo the previous session.");
        System.err.println ("\t-p\tSpecifies the particular patch on which to operate.");
        System.err.println ("\t-s\tSpecify the name or ipaddress of the Storage A.D.E. agent.");
        System.err.println ("\t-h\tDisplays command usage statement");
    }

    /** This function gets the devices associated with the host and store it
      * in DeviceProperties.
      */
    public void getArraysToUpgrade ()
    {
        // Fills `dpArray` with arrays the server reports as healthy and `dpBadArray` with those it
        // reports as critical. Both `analyze` and `undoLastSession` call it before they work on
        // arrays.
        Utility.print_debug ("Entered  getArraysToUpgrade() for -i option.");
        // Holds the server URL found for an address given with -s.
        URL localhost = null;
        try
        {
            // Without -s, `serverIp` is null and the `StadeServer` no-argument constructor is
            // used; otherwise the server URL is looked up at the given address.
            if (serverIp == null)
            {  stadeServer = new StadeServer (); }
            else
            {
                localhost = StadeServer.discoverURL (serverIp);
                // A null URL means no server answered at that address, so the run exits with code
                // 1.
                if (localhost == null)
                {
                    System.out.println ("Unable to find a Storage A.D.E. server at: " +serverIp);
                    systemExit (1);
                }
                stadeServer = new StadeServer (localhost);
            }
        }
        catch (StoradeException stEx)
        {
            System.out.println (stEx.getMessage ());
            Utility.printStackTrace (stEx);
            systemExit(1);
        }
        // Each element of the enumeration is cast to `DeviceProperties` in the loop below.
        Enumeration attachedHosts = null;
        // Failures while fetching the list, whether from the server or from name resolution, exit
        // with code 1.
        try
        { attachedHosts = stadeServer.getOzArrayList(); }
        catch (StoradeException stEx)
        {
            System.out.println(stEx.getLocalizedMessage());
            Utility.printStackTrace (stEx);
            systemExit(1);
        }
        catch (UnknownHostException unEx)
        {
            System.out.println(unEx.getLocalizedMessage());
            Utility.printStackTrace (unEx);
            systemExit (1);
        }
        // Two vectors collect the split, because the final array sizes are not known until the
        // enumeration is done.
        Vector dp = new Vector();
        Vector dpBad = new Vector();
        for (; attachedHosts.hasMoreElements(); )
        {
            // Null entries from the server list are skipped without counting toward either group.
            DeviceProperties arrayDp = (DeviceProperties)attachedHosts.nextElement ();
            try
            {
                if (arrayDp != null)
                {
                    // The criticality check passes the device key with a fixed type prefix; a true
                    // result sends the array to the critical group, which is never analyzed or
                    // updated.
                    if (stadeServer.isArrayCritical("6130:"+arrayDp.getKey()))
                    {
                        dpBad.addElement (arrayDp);
                    }
                    else
                    {
                        dp.addElement(arrayDp);
                    }
                }
            }
            catch(StoradeException stEx)
            {
                // A failed check on any single array ends the whole run with code 1.
                System.out.println(stEx.getLocalizedMessage());
                Utility.printStackTrace (stEx);
                systemExit(1);
            }
        }
        // The field arrays and lengths are set only when their vector is non-empty, so with no
        // arrays found they keep their initial null and 0. For example, 3 arrays with 1 critical
        // give `dpArrayLen` 2 and `dpBadArrayLen` 1.
        int dpSize = dp.size ();
        if (dpSize > 0)
        {
            dpArrayLen = dpSize;
            dpArray = new DeviceProperties[dpArrayLen];
            Enumeration elements = null;
            int i = 0;
            for (elements = dp.elements(); elements.hasMoreElements(); )
            {
                dpArray[i] = (DeviceProperties) elements.nextElement ();
                i++;
            }
        }
        // The critical arrays are copied the same way; `display` and `undoLastSession` read them
        // to print warnings.
        int dpBadSize = dpBad.size ();
        if (dpBadSize > 0)
        {
            dpBadArrayLen = dpBadSize;
            dpBadArray = new DeviceProperties[dpBadArrayLen];
            Enumeration elements = null;
            int i = 0;
            for (elements = dpBad.elements (); elements.hasMoreElements (); )
            {
                dpBadArray[i] = (DeviceProperties) elements.nextElement ();
                i++;
            }
        }
    }

    /** This function analyzes the CSMArrays and gets the list of arrays that
      * need patches installed.
      */
    public void analyze()
    {
        // Builds a `CSMArray` for each healthy array and lets it work out what it needs against
        // the baseline for the -p patch. The results go into `csmArrayList` for `display`.
        Utility.print_debug ("Entered  analyze() for -i option.");
        // This must run first, because the loop below reads `dpArray` and `dpArrayLen`.
        getArraysToUpgrade ();
        // With no healthy arrays, nothing is analyzed and `csmArrayList` stays empty; `display`
        // then reports and exits.
        if (dpArrayLen > 0)
        {
            int total = dpArrayLen;
            // The progress bar counts analyzed arrays out of all healthy ones.
            ProgressBar progressBar = new ProgressBar(total);
            // All arrays in this run share one `Baseline` built from the patch id.
            baseline = new Baseline (patchIDStr);

            for (int i = 0; i < dpArrayLen; i++)
            {
                CSMArray csmArr = null;
                try
                {
                    // The constructor ties the array's properties to the server and baseline; it
                    // can throw `UnknownHostException`.
                    csmArr = new CSMArray(dpArray[i], stadeServer, baseline);
                }
                catch(UnknownHostException uhEx)
                {
                    System.out.println (uhEx.getMessage());
                    uhEx.printStackTrace();
                    // Setting `exception` makes `systemExit` write the error marker and return
                    // instead of exiting. The flag is then cleared so later exits behave normally,
                    // and `continue` moves on to the next array without advancing the progress
                    // bar.
                    exception = true;
                    systemExit(1);
                    exception = false;
                    continue;
                }
                if (csmArr != null)
                {
                    try
                    {
                        csmArr.analyze ();
                        // A cancel during analysis returns at once, leaving `csmArrayList` partly
                        // filled; `installPatches` then resets the cancel flag and stops.
                        if (cancel.isCancelInProgress () )
                            return;
                        // Only arrays whose analysis finished without an exception are offered for
                        // update.
                        csmArrayList.addElement (csmArr);
                    }
                    catch (CSMArrayException ce)
                    {
                        // The label has the form "address (hostname)", as in the other messages.
                        InetAddress add = csmArr.getInetAddress ();
                        String csmArrayLabel = add.getHostAddress() + " (" + add.getHostName() + ")";
                        System.out.println ("CSMArrayException for CSMArray: " + csmArrayLabel 
                            + " \n" + ce.getMessage());
                        ce.printStackTrace ();
                        exception = true;
                        systemExit(1);
                        exception = false;
                        continue;
                    }
                }
                // The bar advances only for arrays that were analyzed without error.
                progressBar.incrementCount ();
                Utility.print_debug ("% of the total arrays analyzed: "+progressBar.getDisplay ());
            }
            System.out.println ();
        }
    }

    /** Exits the program.
      * @param rc  exit code
      */
    private void systemExit(int rc)
    {
        // Exits with code `rc` unless the `exception` flag is set. In that case it only records
        // the failure and returns, so the caller keeps running.
        Utility.print_debug ("Entered CSMServices.systemExit() with code = "+Integer.toString(rc)+" and exception = "+Boolean.toString(exception));
        // A nonzero code or a set `exception` flag leaves a marker file in /tmp. An existing
        // marker file is left as it is.
        if (rc != 0 || exception)
        {
            Utility.print_debug ("Entered CSMServices.systemExit() if condition.");
            File ozErrFile = new File ("/tmp" + File.separator + "CSMServices.err");
            if (ozErrFile.exists () == false)
            {
                try
                {
                    Utility.print_debug ("Within CSMServices.systemExit()try condition.");
                    // If the file cannot be created, the failure is only printed; the exit below
                    // is not affected.
                    ozErrFile.createNewFile ();
                    Utility.print_debug ("Within CSMServices.systemExit()Created new error file.");
                }
                catch (IOException ioEx)
                {
                    Utility.print_debug ("Within CSMServices.systemExit()catch condition.");
                    System.out.println ("Unable to create error file.");
                }
            }
        }
        // if there is an exception, the shutdown thread will not be
        // invoked, as the operation should be cancelled
        if (exception == false)
        {
            // `forceCancel` is set and the wait message cleared before `System.exit`, which starts
            // the registered shutdown hook. Because `System.exit` does not return, statements
            // after a `systemExit` call run only when `exception` is true.
            Utility.print_debug ("Entered CSMServices.systemExit() exception is false");
            Cancel.getInstance ().setForceCancel (true);
            Cancel.getInstance ().setWaitForCompletionMsg ("");
            System.exit(rc);
        }
    }

    /** This function displays the arrays to be updated through prompts.
      * After getting the response from the user, it updates the array list
      * that has to be installed patches.
    */
    public void display ()
    {
        // Shows the arrays that need updates, reads the user's choice from standard input and
        // fills `csmArraysToUpgrade`. Several outcomes end the process here through `systemExit`:
        // nothing to update, bad input, or a read error.
        Utility.print_debug ("Entered display() for -i option.");
        // `csmArrayList` was filled by `analyze` with the arrays that were analyzed successfully.
        csmArrayListLen = csmArrayList.size ();
        // `aI` holds one description for each array that needs something, in list order.
        // `csmArrayRemoveIndex` holds the positions of arrays that need nothing.
        Vector aI = new Vector ();
        Vector csmArrayRemoveIndex = new Vector ();
        // The critical-array warning is printed before the list, even when everything else is up
        // to date.
        displayBadArray ();

        if (csmArrayListLen > 0)
        {
            int aICount = 0;
            int ind = 0;
            CSMArray csmarr = null;

            // `ind` follows each element's position in `csmArrayList`, so the removal indices
            // below point at the right entries.
            for (Enumeration elements = csmArrayList.elements(); elements.hasMoreElements (); ind++)
            {
                Utility.print_debug ("Entered for: index = "+ind);
                csmarr = (CSMArray) elements.nextElement ();
                // Collects the names of the components that need an update. For example, an array
                // needing controller firmware and disk firmware gets "CRM_F DISK_DRIVE ".
                String arrayInfo2 = "";
                if (csmarr.is_CRM_F_UpdateRequired ())
                {
                    arrayInfo2 += "CRM_F ";
                    // `aICount` works as a boolean that becomes 1 once any array needs any update.
                    if (aICount == 0)
                        aICount = 1;
                }
                if (csmarr.is_CRM_F_NVSRAMUpdateRequired ())
                {
                    arrayInfo2 += "CRM_F_NVSRAM ";
                    if (aICount == 0)
                        aICount = 1;
                }
                if (csmarr.is_IOM_F_UpdateRequired ())
                {
                    arrayInfo2 += "IOM_F ";
                    if (aICount == 0)
                        aICount = 1;
                }
                if (csmarr.is_IOM_S_UpdateRequired ())
                {
                    arrayInfo2 += "IOM_S ";
                    if (aICount == 0)
                        aICount = 1;
                }
                if (csmarr.isDiskDriveUpdateRequired())
                {
                    arrayInfo2 += "DISK_DRIVE ";
                    if (aICount == 0)
                        aICount = 1;
                }

                // If there are absolutely no upgrades on this array.
                if (arrayInfo2.equals(""))
                {
                    // An empty description means the array needs nothing, so its position is
                    // marked for removal.
                    Utility.print_debug ("arrayInfo2.equals");
                    Utility.print_debug ("index = "+ind);
                    csmArrayRemoveIndex.addElement(new Integer (ind));
                    Utility.print_debug ("Added index");
                }

                else
                {
                    Utility.print_debug ("!!! not arrayInfo2.equals");
                    Utility.print_debug ("arrayInfo2 = "+arrayInfo2);
                    // Descriptions are stored only for kept arrays, so `aI` stays aligned with the
                    // compacted `csmArrays` built below.
                    aI.addElement (arrayInfo2);
                }
            }

            // When no array needs anything, the run ends: code 0 if no array is critical, code 3
            // if some critical arrays were skipped.
            if (aICount == 0)
            {
                if (dpBadArrayLen == 0)
                {
                    System.out.println ("\nAll registered 6130 arrays are up to date.");
                    systemExit (0);

                }
                else
                {
                    System.out.println ("\nAll other registered 6130 arrays are up to date.");
                    systemExit (3);
                }
            }
        }

        else
        {
            // An empty list, meaning no healthy array was analyzed, ends the run with code 0, or
            // with code 3 when critical arrays exist.
            if (dpBadArrayLen == 0)
            {
                System.out.println ("\nNo 6130 arrays are registered.");
                systemExit (0);
            }
            else
                systemExit (3);
        }

        // Marked entries are replaced with null instead of removed, so the stored indices stay
        // valid. For example, [A, B, C] with B needing nothing becomes [A, null, C].
        int csmArrayRemoveIndexLen = csmArrayRemoveIndex.size ();
        Utility.print_debug ("csmArrayRemoveIndexLen = "+
            csmArrayRemoveIndexLen);
        Enumeration e = csmArrayRemoveIndex.elements ();

        for (; e.hasMoreElements (); )
        {
            int index = ((Integer)e.nextElement ()).intValue ();
            csmArrayList.setElementAt (null,index);
        }

        // `setElementAt` does not change the size, so this is still the original count, nulls
        // included.
        csmArrayListLen = csmArrayList.size ();
        Utility.print_debug ("csmArrayListLen = "+csmArrayListLen);

        // Copies the non-null entries in order, so [A, null, C] becomes [A, C].
        Vector csmArrayList1 = new Vector ();

        if (csmArrayListLen > 0)
        {
            int ind = 0;
            CSMArray csmarr = null;
            for (Enumeration elements = csmArrayList.elements(); elements.hasMoreElements (); ind++)
            {
                csmarr = (CSMArray) elements.nextElement ();
                if (csmarr != null)
                    csmArrayList1.addElement(csmarr);
            }
        }
        int csmArrayList1Len = csmArrayList1.size ();
        Utility.print_debug ("csmArrayList1Len = "+csmArrayList1Len);

        // `csmArrays` is the numbered list the user chooses from; identifier n refers to
        // `csmArrays[n-1]`.
        if (csmArrayList1Len > 0)
        {
            csmArraysLen = csmArrayList1Len;
            csmArrays = new CSMArray [csmArraysLen];
            int ind = 0;
            CSMArray csmObj;
            Enumeration valueEnum = csmArrayList1.elements ();
            for (; valueEnum.hasMoreElements (); ind++)
            {
                csmObj = (CSMArray) valueEnum.nextElement ();
                csmArrays[ind] = csmObj;
            }
        }
        Utility.print_debug ("csmArraysLen = "+csmArraysLen);

        if (csmArraysLen > 0)
        {
            int ind = 0;

            // The loop is driven by `ind` and takes the next `aI` entry each time; both lists have
            // the same order and length.
            for (Enumeration elements = aI.elements (); ind <
                    csmArraysLen; ind++ )
            {
                if (ind == 0)
                {
                    System.out.println ("\nThe 6130 arrays to be upgraded are listed below.\n");
                }
                CSMArray csmObj = csmArrays[ind];
                // Identifiers start at 1. A line looks like "[1] address (hostname) : CRM_F IOM_F
                // ".
                String arrayInfo1 = "[" + (ind+1) + "] ";
                InetAddress csmArrayLabelInetAddress = csmObj.getInetAddress ();
                String csmArrayLabel = arrayInfo1 + csmArrayLabelInetAddress.getHostAddress () + " ("
                                    + csmArrayLabelInetAddress.getHostName ()+") : ";
                String arrayInfo2 = (String) elements.nextElement ();
                System.out.println (csmArrayLabel + arrayInfo2);
            }
        }
        // Accepted input is "all", single identifiers, and ranges such as "2-4", separated by
        // spaces.
        System.out.println ("\nTo select one or more arrays for update, enter a space");
        System.out.println ("separated list of identifiers associated with the arrays");
        System.out.println ("to update. To select all of the array for update, " +
                            "enter \"all\"");
        System.out.print ("> ");

        String inputStr = "";

        try
        {
            InputStreamReader isr = new InputStreamReader(System.in);
            BufferedReader br = new BufferedReader(isr);
            // Only one line is read; it holds the whole selection.
            String inputStrLine = br.readLine();
            // The end of input selects nothing, as an empty line does.
            StringTokenizer inputStrTokenizer = new StringTokenizer(inputStrLine == null ? "" : inputStrLine);
            // Tokens are split on whitespace; each one is handled as "all", a range or a single
            // number.
            int totalTokens = inputStrTokenizer.countTokens();

            Utility.print_debug ("The totalTokens = "+totalTokens);

            // An empty selection returns with `csmArraysToUpgradeLen` still 0, so `installPatches`
            // updates nothing.
            if (totalTokens == 0)
            {
                System.out.println ("\nNo 6130 arrays were selected to be upgraded.");
                return;
            }

            while (inputStrTokenizer.hasMoreTokens())
            {
                // A cancel is checked before each token; returning here drops the selections made
                // so far.
                if (cancel.isCancelInProgress () )
                    return;
                Utility.print_debug ("inputStrTokenizer.hasMoreTokens()");
                inputStr = inputStrTokenizer.nextToken();

                // "all" selects every listed array and returns at once, so any tokens after it,
                // and entries already collected, are not used.
                if (inputStr.compareTo("all") == 0)
                {
                    System.out.println ("\nAll the arrays will be updated.");
                    csmArraysToUpgrade = new CSMArray[csmArraysLen];
                    csmArraysToUpgradeLen = csmArraysLen;
                    for (int i = 0; i < csmArraysLen; i++)
                        csmArraysToUpgrade[i] = csmArrays[i];
                    return;
                }
                else
                {

                    // Splitting on '-' and getting exactly two parts marks a range. "-3" gives a
                    // single part and is parsed as the number -3, which fails the range check;
                    // "2-3-4" gives three parts and fails to parse as a single number.
                    StringTokenizer arrayNumTokens = new StringTokenizer(inputStr, "-");
                    int totalNumTokens = arrayNumTokens.countTokens();

                    if (totalNumTokens == 2)
                    {
                        Utility.print_debug ("The token is specified as a range.");

                        // Split the string in the two array numbers, before and
                        // after the "-", and add every array in that range
                        //
                        int numCount = 1;
                        int beginNum = 0;
                        int endNum = 0;

                        while (arrayNumTokens.hasMoreTokens())
                        {
                            // Convert the string to the array number
                            try
                            {
                                // If this is the first number, store it in case
                                // there should be a second one
                                //
                                if (numCount == 1)
                                {
                                    // The first part is the start of the range and the second part
                                    // is its end.
                                    beginNum = Integer.parseInt(arrayNumTokens.nextToken());

                                    // Increment the number count
                                    //
                                    numCount++;
                                }
                                else
                                    endNum = Integer.parseInt(arrayNumTokens.nextToken());

                            }
                            catch (Exception ex)
                            {
                                // A non-numeric range bound ends the run with code 2.
                                System.out.println ("\nInvalid array identifier specified.\n");
                                systemExit (2);
                            }
                        }
                        // Both bounds must be between 1 and `csmArraysLen`, or the run exits with
                        // code 1. A reversed range such as "4-2" passes this check but adds
                        // nothing, because the loop below does not run.
                        if ((beginNum > csmArraysLen) || (beginNum < 1)
                            || (endNum > csmArraysLen) || (endNum < 1))
                        {
                            System.out.println ("\nInvalid array identifier specified.\n");
                            systemExit(1);
                        }

                        // Identifiers are 1-based, so "2-4" adds `csmArrays[1]` through
                        // `csmArrays[3]`.
                        for (int indx = (beginNum - 1); indx < endNum; indx++)
                        {
                            // Selections are appended without a check for repeats, so "1 1-2"
                            // lists the first array twice.
                            csmArraysToUpgradeList.addElement(csmArrays[indx]);
                        }

                    }
                    else
                    {
                        Utility.print_debug ("The token is specified as a single digit");
                        int index = 0;
                        try
                        {
                            // A token that is not an integer is caught below and ends the run with
                            // code 2.
                            index = Integer.parseInt(inputStr);
                        }
                        catch (Exception ex)
                        {
                            System.out.println ("\nInvalid array identifier specified.\n");
                            systemExit (2);
                        }
                        Utility.print_debug ("The array number selected is: "+index);

                        // For example, with 3 arrays listed, "5" or "0" ends the run with code 2.
                        if ((index < 1) || (index > csmArraysLen))
                        {
                            System.out.println ("\nInvalid array identifier specified.\n");
                            systemExit(2);
                        }

                        // Converts the 1-based identifier into an index into `csmArrays`.
                        index = index - 1;
                        Utility.print_debug ("csmArraysToUpgradeList contains the CSMArray at position number "+index);

                        csmArraysToUpgradeList.addElement(csmArrays[index]);
                    }
                }
            }

            // The collected selections are copied into `csmArraysToUpgrade`, which
            // `installPatches` walks in this order.
            int csmUpgradeCount = csmArraysToUpgradeList.size();
            Utility.print_debug ("The total number of CSMArrays to upgrade is "+
                csmUpgradeCount);

            if (csmUpgradeCount > 0)
            {
                csmArraysToUpgradeLen = csmUpgradeCount;
                csmArraysToUpgrade = new CSMArray[csmArraysToUpgradeLen];
                int ind = 0;
                CSMArray csmObj = null;

                Enumeration valueEnum = csmArraysToUpgradeList.elements();
                for (; valueEnum.hasMoreElements(); ind++)
                {
                    csmObj = (CSMArray) valueEnum.nextElement();
                    csmArraysToUpgrade[ind] = csmObj;
                }
            }
        }
        catch (IOException ex)
        {
             // A failure while reading standard input ends the run with code 1.
             System.out.println ("IOException: "+ex.getMessage());
             Utility.printStackTrace(ex);
             systemExit (1);
        }
    }

    /** This function displays a warning message to the user if there are
      * arrays that have Critical/Down alarms.
      */
    private void displayBadArray ()
    {
        // Lists each critical array by the two identifiers that `DeviceProperties` provides, so
        // the user knows which ones were left out.
        if (dpBadArrayLen > 0)
        {
            System.out.println ("Warning: The following 6130 arrays have Critical/Down alarms.\n" +
                    "Check with the Sun Storage Automated Diagnostic Environment.\n" +
                    "The arrays cannot be upgraded now.\n");
            for (int i = 0; i < dpBadArrayLen; i++)
            {
                System.out.println ("     " + dpBadArray[i].getIPNumber () + " ("
                        + dpBadArray[i].getIP ()+")");
            }
        }
    }

    /**
      * This function installs the patches and updates the Audit Manager during
      * upgrading.
      */

    public void installPatches()
    {
        // Runs the install in stages: analyze, let the user choose, confirm disk updates, then
        // update each chosen array and record it in the audit. A cancel seen after any stage
        // resets the cancel flag and ends the method.
        Utility.print_debug ("Entered installPatches() for -i option.");
        // `analyze` also calls `getArraysToUpgrade`, so the server is queried here.
        analyze();
        if (cancel.isCancelInProgress () )
        {
            // As CSMServices seems to be controlling the operation,
            // CSMServices should reset the cancelInProgress flag
            cancel.setCancelInProgress (false);
            return;
        }
        // `display` may end the process itself, for example when nothing needs an update.
        display ();
        if (cancel.isCancelInProgress () )
        {
            // As CSMServices seems to be controlling the operation,
            // CSMServices should reset the cancelInProgress flag
            cancel.setCancelInProgress (false);
            return;
        }
        // The count is 0 when the user selected nothing, and the loop below then does nothing.
        int count = csmArraysToUpgradeLen;
        if (count > 0)
        {
            // The disk prompt runs only when arrays were selected, because it walks
            // `csmArraysToUpgrade`.
            promptForDiskDriveUpdate();
            if (cancel.isCancelInProgress () )
            {
                // As CSMServices seems to be controlling the operation,
                // CSMServices should reset the cancelInProgress flag
                cancel.setCancelInProgress (false);
                return;
            }
        }
        // The progress bar is sized to the number of selected arrays.
        ProgressBar progressBar = new ProgressBar(count);
        CSMArray csmArr = null;
        // A new `Baseline` is built from the same patch id and assigned to the field.
        baseline = new Baseline (patchIDStr);
        // The audit records are what `undoLastSession` later reads for this session id.
        auditManager = AuditManager.getInstance();
        for (int i = 0; i < csmArraysToUpgradeLen; i++)
        {
            csmArr = csmArraysToUpgrade[i];
            if (csmArr != null)
            {
                // Arrays with nothing to update are skipped without
                // advancing the progress bar.
                if (!csmArr.anyDevicesToBeUpdated())
                    continue;
                // An exception from any step for one array, including the audit update, is handled
                // in the catch below, and the loop goes on.
                try
                {
                    InetAddress csmAddress = csmArr.getInetAddress();
                    String arrayLabel = csmAddress.getHostAddress() +
                        " (" + csmAddress.getHostName()+")";
                    System.out.println ("\nUpdating " +
                        csmAddress.getHostAddress() + " (" +
                        csmAddress.getHostName()+")\n");
                    // `update` applies the updates found by `analyze` to this array.
                    csmArr.update();
                    // A cancel during an update returns before the audit record for this array is
                    // written.
                    if (cancel.isCancelInProgress () )
                    {
                        // As CSMServices seems to be controlling the operation,
                        // CSMServices should reset the cancelInProgress flag
                        cancel.setCancelInProgress (false);
                        return;
                    }
                    System.out.println ("\nDone updating " + arrayLabel + "\n");

                    Utility.print_debug( "CSMServices: Calling auditManager" );
                    // `true` marks the record as an install under the session id given with -n.
                    auditManager.updateRecords(sessionIDStr, csmArr,true);
                    Utility.print_debug( "CSMServices: DONE Calling auditManager" );
                }
                catch(Exception e)
                {
                    System.out.println ("CSMArrayException for CSMArray: " +
                        csmArr.getInetAddress()+ "\n" + e.getMessage());
                    e.printStackTrace ();
                    // The `exception` flag makes `systemExit` write the error marker and return,
                    // so the remaining arrays are still updated; the flag is then cleared.
                    exception = true;
                    Utility.print_debug( "CSMServices: installPatches(): Exception." );
                    systemExit(1);
                    Utility.print_debug ("CSMServices: installPatches(): returned from systemExit()");
                    exception = false;
                }
            }
            // The bar advances for every selected array, including ones that failed or had nothing
            // left to update.
            progressBar.incrementCount ();
            System.out.println ("Progress: "+progressBar.getDisplay ());
        }
        System.out.println ();
    }

    /** This function  undos the previous session of upgrading the arrays using
      * the previous state information recorded by the AuditManager.
      */

    public void undoLastSession()
    {
        // Reverses the session given with -n. It reads from the AuditManager the arrays that
        // session upgraded and the patch each of them had before it. It then updates each array
        // once against a Baseline for its own patch and records the result with false. No array
        // is touched unless every recorded array is healthy and known to the server.
        Utility.print_debug( "Entered undoLastSession for -u option." );
        // The same `AuditManager` instance that `installPatches` records into.
        auditManager = AuditManager.getInstance();
        String[] csmArraysUpgraded = null;
        String[] csmPatchesUpgraded = null;
        Vector csmUpgradedArray = new Vector();
        Vector csmUpgradePatches = new Vector();
        Enumeration valueEnum = null;
        int ind = 0;

        Utility.print_debug("CSMServices Undo: Calling auditManager..getArraysUpgraded()");

        // Array identifiers are returned as strings and are compared below with
        // `DeviceProperties.getIP()`.
        valueEnum = auditManager.getArraysUpgraded(sessionIDStr);
        // With no records for this session, the run ends with code 0.
        if(valueEnum != null)
        {
            for (; valueEnum.hasMoreElements(); ind++)
                csmUpgradedArray.addElement(valueEnum.nextElement());
        }
        else
        {
            Utility.print_debug("CSMServices Undo: None of the arrays were upgraded just before the current undo."  );
            System.out.println("None of the 6130 arrays need to be downgraded.");
            systemExit(0);
        }

        // The array count drives both the matching and the update loop below.
        int csmUpgradedArrayCount = csmUpgradedArray.size();
        Utility.print_debug("The total number of CSMArrays that need to be downgraded:  "+ csmUpgradedArrayCount);

        // An empty record also ends the run with code 0.
        if(csmUpgradedArrayCount > 0)
        {
            csmArraysUpgraded = new String[csmUpgradedArrayCount];
            int index = 0;

            Enumeration valueEnum1 = csmUpgradedArray.elements();
            for (; valueEnum1.hasMoreElements(); index++)
            {
                csmArraysUpgraded[index] = (String)  valueEnum1.nextElement();
                Utility.print_debug("csmArraysUpgraded[" +index +"] = "+csmArraysUpgraded[index]);
            }
        }
        else
        {
            Utility.print_debug("CSMServices Undo: The vector does not contain any array identifiers."  );
            System.out.println("None of the 6130 arrays need to be downgraded.");
            systemExit(0);
        }

        Utility.print_debug("CSMServices Undo: Calling auditManager.getPatchesUpgraded()"  );

        // The `ind` counter is reset before it counts the patch entries.
        ind = 0;
        // Patches are fetched for all recorded arrays in one call, one for each array in its order.
        valueEnum = auditManager.getPatchesUpgraded(csmArraysUpgraded);
        // With no patch records, the run ends with code 0 before any array is touched.
        if(valueEnum != null)
        {
            for (; valueEnum.hasMoreElements(); ind++)
                csmUpgradePatches.addElement(valueEnum.nextElement());
        }
        else
        {
            Utility.print_debug("CSMServices Undo: No patches were upgraded earlier."  );
            System.out.println("No patches were upgraded earlier.");
            systemExit(0);
        }

        int csmUpgradePatchesCount = csmUpgradePatches.size();
        Utility.print_debug("The total number of patches that need to be downgraded:  " +csmUpgradePatchesCount);

        if(csmUpgradePatchesCount > 0)
        {
            // `csmPatchesUpgraded[k]` is the patch recorded for `csmArraysUpgraded[k]`.
            csmPatchesUpgraded = new String[csmUpgradePatchesCount];
            int index = 0;

            Enumeration valueEnum1 = csmUpgradePatches.elements();
            for (; valueEnum1.hasMoreElements(); index++)
            {
                csmPatchesUpgraded[index] = (String)  valueEnum1.nextElement();
                Utility.print_debug("csmPatchesUpgraded[" +index +"] = "+csmPatchesUpgraded[index]);
            }
        }
        else
        {
            Utility.print_debug("CSMServices Undo: The vector does not contain any patches for the arrays to downgrade.");
            System.out.println("No patches were upgraded earlier.");
            systemExit(0);
        }

        // This queries the server again and splits its arrays into healthy and critical ones, as
        // in the install path.
        getArraysToUpgrade();

        Vector properties = new Vector();
        // For each recorded array, in record order, every healthy server entry with the same
        // `getIP()` string is added, so `properties` follows the order of `csmArraysUpgraded`.
        if (dpArrayLen > 0)
        {
            for (int i = 0; i < csmUpgradedArrayCount; i++)
            {
                for (int j = 0; j < dpArrayLen; j++)
                {
                   DeviceProperties dp = dpArray[j];
                   String arrPropIp = dp.getIP();
                   Utility.print_debug ("CSMServices.undoLastSession(): arrPropIp = "+arrPropIp);
                   Utility.print_debug ("CSMServices.undoLastSession(): csmArraysUpgraded[i] = "+csmArraysUpgraded[i]);

                   if (arrPropIp.equals(csmArraysUpgraded[i]))
                   {
                       properties.add(dp);
                   }
                }
            }
        }
        else if (dpBadArrayLen == 0)
        {
            // The server returned no arrays at all, healthy or critical, so the run ends with code
            // 3.
            System.out.println("Storage A.D.E. Server could not return information on the 6130 arrays.");
            systemExit(3);
        }

        System.out.println();
        // Reports which of the recorded arrays are among the critical ones; those are not added to
        // `properties`.
        if (dpBadArrayLen > 0)
        {
            for (int i = 0; i < csmUpgradedArrayCount; i++)
            {
                for (int j = 0; j < dpBadArrayLen; j++)
                {
                    if (dpBadArray[j].getIP().equals(csmArraysUpgraded[i]))
                    {
                        System.out.println(dpBadArray[j].getIPNumber() + " (" + dpBadArray[j].getIP()
                                           + ") has Critical/Down " + "alarms.");
                    }
                }
            }
        }
        int propertiesLen = properties.size();
        int j = 0;
        DeviceProperties[] dp = null;
        // `dp[k]` is the server entry for `csmArraysUpgraded[k]` once the counts below match.
        if (propertiesLen > 0)
        {
            dp = new DeviceProperties[propertiesLen];
            Enumeration elements = null;
            for (elements = properties.elements(); elements.hasMoreElements(); )
            {
                dp[j] = (DeviceProperties)elements.nextElement();
                j++;
            }
        }

        // For example, 3 recorded arrays with 1 critical leave 2 matches, so nothing is changed
        // and the run ends with code 3.
        if (propertiesLen != csmUpgradedArrayCount)
        {
            System.out.println("Check with the Sun Storage Automated Diagnostic Environment. \nNone of the arrays will be downgraded.");
            systemExit(3);
        }

        int totalArrays = csmUpgradedArrayCount;
        // One progress step for each recorded array.
        ProgressBar progressBar = new ProgressBar(totalArrays);

        CSMArray csmObj = null;

        for (int j2 = 0; j2 < totalArrays; j2++)
        {
            Utility.print_debug("Entered for");
            {
                // The array is downgraded once, against the patch recorded for it.
                baseline = new Baseline(csmPatchesUpgraded[j2]);
                Utility.print_debug("Created baseline.");

                csmObj = null;
                try
                {
                    // `dp[j2]` and `csmPatchesUpgraded[j2]` are paired by index; both follow the
                    // order of `csmArraysUpgraded`.
                    csmObj = new CSMArray(dp[j2], stadeServer, baseline);
                    Utility.print_debug("Created csmArray.");
                }
                catch(UnknownHostException unEx)
                {
                    System.out.println(unEx.getLocalizedMessage());
                    Utility.printStackTrace (unEx);
                    // With `exception` false, this exits with code 1, so no further array is
                    // processed.
                    systemExit(1);
                }

                if(csmObj != null)
                {
                    Utility.print_debug("csmArray != null");
                    try
                    {
                        InetAddress csmAddress = csmObj.getInetAddress();
                        String arrayLabel = csmAddress.getHostAddress() +
                            " (" + csmAddress.getHostName()+")";
                        System.out.println ("\nDowngrading " +
                            csmAddress.getHostAddress() + " (" +
                            csmAddress.getHostName()+")\n");
                        // The update uses the baseline built from this array's recorded patch.
                        csmObj.update();
                        // A cancel during an update returns before this array's audit record is
                        // written.
                        if (cancel.isCancelInProgress () )
                        {
                            // As CSMServices seems to be controlling the operation,
                            // CSMServices should reset the cancelInProgress flag
                            cancel.setCancelInProgress (false);
                            return;
                        }
                        System.out.println ("\nDone downgrading " + arrayLabel + "\n");

                        Utility.print_debug("CSMServices.undoLastSession(): Calling auditManager");
                        // `false` marks the record as an undo for this session.
                        auditManager.updateRecords(sessionIDStr, csmObj,false);
                        Utility.print_debug("CSMServices.undoLastSession(): DONE Calling auditManager");
                    }
                    catch(Exception e)
                    {
                        System.out.println ("CSMArrayException for CSMArray: " + csmObj.getInetAddress() + e.getMessage());
                        e.printStackTrace ();
                        // The flag makes `systemExit` write the error marker and return, so the
                        // loop continues with the next recorded array.
                        exception = true;
                        systemExit(1);
                        exception = false;
                    }
                }
                // The bar advances for every array, whether it succeeded or failed.
                progressBar.incrementCount();
                System.out.println ("Progress: " + progressBar.getDisplay());
            }
        }
        System.out.println ();
    }

    /////////////////////////////////////////////////////////////////////////
    /////////////////////////////  S E T T E R  /////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    /** This function sets the session ID.
      * @param sessionIDStr SessionID
      */

    public void setSessionID(String sessionIDStr)
    {
        // The id is stored as a string; it is parsed only to check it.
        Utility.print_debug("Entered setSessionID");
        // `new Integer` throws `NumberFormatException` for non-numeric text, which `main` catches
        // and answers with exit code 1. A negative value such as "-1" only prints a message and is
        // still stored.
        if (sessionIDStr != null && sessionIDStr != "")
        {
            if (new Integer(sessionIDStr).compareTo(new Integer(0)) < 0)
            {
                System.err.println("The sessionID that the script specified is not a valid integer.");
            }
        }
        this.sessionIDStr = sessionIDStr;
    }

    /** This function sets the Patch ID.
      * @param patchIDStr Patch ID
      */
    public void setPatchID(String patchIDStr) throws MalformedPatchException
    {
        // The id is checked by building a `PatchID` and discarding it. The field is set only when
        // that succeeds, and the exception is passed on to `main`.
        Utility.print_debug("Entered setPatchID");
        try
        {
            new PatchID(patchIDStr);
        }
        catch (MalformedPatchException mpe)
        {
            throw mpe;
        }
        this.patchIDStr = patchIDStr;
    }

    /** This function sets the SA Agent IP passed from the command line.
      * @param saAgent SA Agent IP
      */

    public void setSAAgent(String saAgent)
    {
        // Accepts a host name or an address literal. If it cannot be resolved, the failure is only
        // printed and `serverIp` stays null, so `getArraysToUpgrade` uses the default server.
        Utility.print_debug ("Entered setSAAgent for -r option.");
        try
        {
            serverIp = InetAddress.getByName (saAgent);
        }
        catch (UnknownHostException unHE)
        {
            System.out.println (unHE.getMessage ());
            Utility.printStackTrace (unHE) ;
        }
    }

    /** This function asks the user for confirmation of disk drive updates
      * before installing patches.
      */
    private void promptForDiskDriveUpdate()
    {
        // The user is asked only if at least one selected array needs disk drive firmware.
        boolean diskUpdateRequired = false;
        for (int i = 0; i < csmArraysToUpgrade.length; i++)
        {
            if (csmArraysToUpgrade[i].isDiskDriveUpdateRequired())
            {
                diskUpdateRequired = true;
                break;
            }
        }
        // With no disk updates needed, returning without a prompt leaves every array's disk update
        // setting as it was.
        if (diskUpdateRequired == false)
            return;
        System.out.println("");
        System.out.println("WARNING: Disk drive firmware has been marked for update. Disk I/O must be");
        System.out.println("         quiesced during disk drive firmware update.  If this is");
        System.out.println("         not possible, you may skip disk drive firmware updates by");
        System.out.println("         answering 'N' below.");
        System.out.println("Should the disk drive firmware updates be applied? [Y,N]");
        System.out.print("> ");
        try
        {
            InputStreamReader isr = new InputStreamReader(System.in);
            BufferedReader br = new BufferedReader(isr);
            // At end of input, `readLine` returns null and the tokenizer throws, which lands in
            // the catch below.
            String inputStrLine = br.readLine();
            StringTokenizer inputStrTokenizer = new StringTokenizer(inputStrLine);
            int totalTokens = inputStrTokenizer.countTokens();

            Utility.print_debug("The totalTokens = " + totalTokens);

            // An empty answer returns without enabling disk updates, the same as answering no.
            if (totalTokens == 0)
            {
                return;
            }
            String inputStr = inputStrTokenizer.nextToken();
            if (cancel.isCancelInProgress () )
            {
                return;
            }
            // Only the first token counts, and only "y" or "Y" enables disk updates; any other
            // answer skips them.
            if (inputStr.compareTo("y") == 0 || inputStr.compareTo("Y") == 0)
            {
                for (int i = 0; i < csmArraysToUpgrade.length; i++)
                {
                    // This message is printed once for every selected array, even ones without a
                    // disk update.
                    System.out.println("Array being prepared for drive update");
                    if (csmArraysToUpgrade[i].isDiskDriveUpdateRequired())
                    {
                        // The disk update is enabled only on arrays that need one.
                        csmArraysToUpgrade[i].setUpdateDiskDrives(true);
                    }
                }
            }
            else
            {
                System.out.println("Disk drive firmware updates will be skipped.");
            }
            return;
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage ());
            ex.printStackTrace ();
            // Setting the flag lets `systemExit` record the failure without exiting;
            // `installPatches` then goes on to the updates.
            exception = true;
            systemExit (1);
            exception = false;
            return;
        }
    }

}
