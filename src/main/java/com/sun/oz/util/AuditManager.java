/*
 * Keeps an audit of array installs in one master file under a fixed directory, through a single
 * shared instance. Each operation starts with loadRecords, which sets the path fields and leaves a
 * fresh empty copy file beside the master. updateRecords has a CSMRecord and then an AuditRecord
 * rebuild the master's lines into that copy. It then has updateAuditFile back up the master and
 * move the copy over it. getArraysUpgraded and getPatchesUpgraded only read the master, line by
 * line.
 */
package com.sun.oz.util;

import com.sun.oz.devices.CSMArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AuditManager
{
	/**
	 * Created on the first getInstance call and reused after that, so the path fields below carry
	 * over between operations.
	 */
	private static AuditManager thisAuditManager;
	private File currentInstallAuditFile = null;
	/**
	 * Set by every loadRecords call; the other methods read and write through these paths only
	 * after calling it.
	 */
	private String installAuditFilePath = "";
	private String installAuditFileCopyPath = "";
	private File installAuditFileToUse = null;
	private File installAuditFileCopy = null;
	
	private AuditManager()
	{}
	
	public static AuditManager getInstance()
	{
		if(thisAuditManager == null)
		{
			thisAuditManager = new AuditManager();
		}
		return thisAuditManager;
	}
	
	/**
	 * Returns false only when an old copy cannot be deleted or createNewFile throws. Example:
	 * master /var/sadm/install/se6130/.6130_Master_Audit gives copy .6130_Master_Audit_Copy.
	 */
	public boolean loadRecords()
	{
		boolean result = false;
		installAuditFileToUse = getCurrentInstallAuditFile();
		installAuditFilePath = installAuditFileToUse.getPath();
		installAuditFileCopyPath = installAuditFilePath + "_Copy";
		installAuditFileCopy = new File(installAuditFileCopyPath);	
		result = true;
		//Create a safe copy file of the audit file to work with
		if(installAuditFileCopy.exists())
		{
			Utility.print_debug("The copy file exists and will be deleted.");
			result = installAuditFileCopy.delete();
			if(result == false)
			{
				System.out.println("Could not delete master copy file.");
				return result;
			}
			else
			{
				if(result == true)
				{
					Utility.print_debug("The copy file has been deleted.");
				}
				
			}
		}
		
		//Create a safe copy file for the audit file
		try
		{
			installAuditFileCopy.createNewFile();
		}
		catch(IOException io)
		{
			System.out.println("Unable to create master audit copy");
			result = false;
		}
		return result;
	}//end loadRecords
	
	/**
	 * perform_op true adds this array, false removes it. The session record and the master are
	 * touched only when the CSM record step reports success.
	 */
	public void updateRecords(String sessionID, CSMArray csmArray, boolean perform_op)
	{
		Utility.print_debug("Entered AuditManager: updateRecords().");
		boolean result = true;
		result = loadRecords();
		if(!result)
		{
			System.out.println("The master copy file could not be deleted./nbefore creating a new one. Audit files are not updated.");
			return;	
		}
		InetAddress curCSMAddress = csmArray.getInetAddress();
		String csmInetName = curCSMAddress.getHostName();
		String patch_id = csmArray.getBaseLine().getPatchId();

		Utility.print_debug("AuditManager: updateRecords(): csmInetname "+csmInetName);
		Utility.print_debug("AuditManager: updateRecords(): patch_id "+ patch_id);		
		CSMRecord csm = new CSMRecord(csmInetName, patch_id);
		if(perform_op){
			result = csm.addEntry(installAuditFilePath, installAuditFileCopyPath);
		}
		else{
			result = csm.deleteEntry(installAuditFilePath, installAuditFileCopyPath);
		}
		if(result)
		{
			AuditRecord ar = new AuditRecord(sessionID, csmInetName);
			if(perform_op){
				ar.addEntry(installAuditFilePath, installAuditFileCopyPath);
			}
			else{
				ar.deleteEntry(installAuditFilePath, installAuditFileCopyPath);
			}
			
			//Save modified file copy to the master audit file 
			updateAuditFile(installAuditFilePath, installAuditFileCopyPath);
		}
	}//end updateRecords

	/**
	 * Creates the directory and an empty master when they are missing; a failed create is only
	 * printed, and the File is returned either way.
	 */
	private File getCurrentInstallAuditFile()
	{
		Utility.print_debug("Entered AuditManager: getCurrentInstallAuditFile().");
		String audit_dir = "/var/sadm/install/se6130";		
		File audit_dir_file = new File(audit_dir);
		if(!audit_dir_file.exists()){
			audit_dir_file.mkdirs();
		}
		
		currentInstallAuditFile = new File(audit_dir +File.separator+".6130_Master_Audit");


		if(!currentInstallAuditFile.exists())
		{
				try
				{
					currentInstallAuditFile.createNewFile();
				}
				catch(IOException io)
				{
					System.out.println("Unable to create master audit file.");
				}
		}
		return currentInstallAuditFile;
	}//end getCurrentInstallAuditFile

	/**
	 * Returns the array names listed on every line for the given session, in file order, or null
	 * when loading fails or a matching line lists no names.
	 */
	public Enumeration getArraysUpgraded(String curSessionCSM)
	{
		Utility.print_debug("Entered AuditManager: getArraysUpgraded().");
		LineParser lp = new LineParser();
		boolean result = true;
		result  = loadRecords();
		if(!result)
		{
			System.out.println("The master copy file could not be deleted./nbefore creating a new one. Audit files are not updated.");
			return null;
		}
		//Read the master audit file for contents
		FileReader in = null;
		try
		{
			in = new FileReader(installAuditFilePath);
		}
		catch(FileNotFoundException f)
		{
			System.err.println("Master audit file was not found.");
			System.exit(2);
		}
		BufferedReader inBuf = new BufferedReader(in);
		String lineStr = null;
		String inputStr = null;

		// Same prefix AuditRecord builds: session id 1.0 gives s1.0.csm:, which matches a line
		// such as s1.0.csm:a,b,.
		curSessionCSM = "s"+curSessionCSM+".csm:";
		Vector csmVect = new Vector(); //Stores all the csmInet names for the current firmware version
		int totalTokens = 0;
		String currentCSMArray = "";
		Utility.print_debug("AuditManager.getArraysUpgraded(): curSessionCSM = "+curSessionCSM);
		try
		{
			while (null != (lineStr = inBuf.readLine()))
			{
				Utility.print_debug("AuditManager: getArraysUpgraded(): WHILE LOOP");
				Utility.print_debug("AuditManager.getArraysUpgraded(): lineStr = "+lineStr);
				if(lineStr.startsWith(curSessionCSM))
				{
									
					inputStr = lp.getTokenBetween(lineStr, curSessionCSM, "");
					// StringTokenizer skips empty pieces, so the trailing comma adds no blank
					// name: a,b, yields a and b.
					StringTokenizer str_tok = new StringTokenizer(inputStr, ",");
					totalTokens = str_tok.countTokens();
					Utility.print_debug("The totalTokens in the AuditRecord line = "+totalTokens);
					// One matching line with no names makes the whole call return null, even if
					// earlier lines already added names.
					if(totalTokens != 0)
					{
						while(str_tok.hasMoreTokens())
						{
							Utility.print_debug("inputStrTokenizer.hasMoreTokens()");
							currentCSMArray = str_tok.nextToken();
							Utility.print_debug("AuditManagergetArraysUpgraded(): currentCSMArray token= "+currentCSMArray);
							csmVect.addElement(currentCSMArray);
						}
					}
					else
					{
						System.out.println("None of the 6130 arrays were upgraded earlier");
						inBuf.close();
						return null;
					}
				}
			}
			inBuf.close();
		}
		catch (IOException e)
		{
			System.err.println("Error detected while processing Master Audit file: " + e.getMessage());
			System.exit(2);
		}
		return csmVect.elements();
	}//end getArraysUpgraded


	/**
	 * Adds one patch for each matching line of each listed array. An array with no usable line
	 * adds nothing, so positions in the result need not match positions in csmInetList.
	 */
	public Enumeration getPatchesUpgraded(String[] csmInetList)
	{
		Utility.print_debug("Entered AuditManager: getPatchesUpgraded().");
		// Needed here because it sets installAuditFilePath. Its result is not checked, unlike in
		// the other callers.
		loadRecords();
		LineParser lp = new LineParser();
		//Read the audit file for contents
		FileReader in = null;
		try
		{
			in = new FileReader(installAuditFilePath);
		}
		catch(FileNotFoundException f)
		{
			System.err.println("Master Audit file was not found.");
			System.exit(2);
		}
		BufferedReader inBuf = new BufferedReader(in);
		String lineStr = null;
		String inputStr = null;
		String line = null;
		Vector vect = new Vector(); //Stores the patch to downgrade to for each listed array
		int totalTokens = 0;
		String currentCSMArray = "";
		String lastButOnePatch = "";
		try
		{	
			for(int i=0; i<csmInetList.length; i++)
			{
				currentCSMArray = csmInetList[i];
				while (null != (lineStr = inBuf.readLine()))
				{
					Utility.print_debug("AuditManager: getPatchesUpgraded(): WHILE LOOP");
					// The name is matched with its ':', so "arr1" does not match a line that
					// starts with "arr10:".
					if(lineStr.startsWith(currentCSMArray+":"))
					{
						lp.setSeparator(" ");
						inputStr = lp.getTokenBetween(lineStr, currentCSMArray+":", "");
						
						line = inputStr;
						Utility.print_debug("The line is line = "+line);
						StringTokenizer lineTokenizer = new StringTokenizer(line, ",");
						totalTokens = lineTokenizer.countTokens();
						Utility.print_debug("The totalTokens in the CSMRecord line = "+totalTokens);
						// With a single patch or none on the line there is no earlier patch to go
						// back to, so only a message is printed.
						if(!(totalTokens >1))
						{
							System.out.println("The 6130 array "+currentCSMArray+
								" cannot be downgraded since the "+
								"patch to downgrade to cannot be "+
								"located.");
						}
						else
						{
							lp.setSeparator(",");
							// With the separator set to a comma, this takes the token LineParser
							// numbers 1 from the right of the comma list.
							lastButOnePatch = lp.getTokenNumberFromRight(line, 1);
							
							Utility.print_debug("AuditManagergetPatchesUpgraded(): currentCSMArray = "+currentCSMArray+"lastButOnePatch = "+lastButOnePatch);
							vect.addElement(lastButOnePatch);
						}
							
					}
				}
				// The reader is at end of file after the scan, so the next array would find no
				// lines without this reopen.
				in.close();
				in = new FileReader(installAuditFilePath);
				inBuf = new BufferedReader(in); //reopening the file ensures that 
				//the next CSMArray will be checked from the 1st line of the Audit file
			}
			in.close();
		}
		catch (IOException e)
		{
			System.err.println("Error detected while processing Master Audit file: " + e.getMessage());
			System.exit(2);
		}		
		return vect.elements();
	}//end getPatchesUpgraded

	/**
	 * The cp runs before the mv, so the _Backup file ends up holding the master as it was before
	 * this change. Any earlier backup is overwritten.
	 */
	public void updateAuditFile(String auditFilePath, String auditFileCopyPath)
	{
		Utility.print_debug("Entered AuditManager: updateAuditFile().");
		String backup_master = auditFilePath+"_Backup";
		File backup_file = new File(backup_master);
		try
			{
				// Any IOException here is only printed; the cp below still runs.
				backup_file.createNewFile();
			}
			catch(IOException io)
			{
				System.out.println("Unable to create master audit backup file.");
			}
		
		String backupMasterCommand = "cp "+auditFilePath+" "+backup_master;
		Utility.print_debug("The backupMasterCommand is: "+backupMasterCommand);
		executeCommand(backupMasterCommand);
		String copyToMasterCommand = "mv "+auditFileCopyPath+" "+auditFilePath;
		Utility.print_debug("The copyToMasterCommand is: "+copyToMasterCommand);
		executeCommand(copyToMasterCommand);
	}//end updateAuditFile

	/**
	 * Waits for the command to exit, then closes its output and error streams unread. The exit
	 * status is not looked at, and an IOException or interruption is only printed. The process is
	 * destroyed in finally on every path.
	 */
	private void executeCommand(String command)
	{
		Utility.print_debug("Entered AuditManager: executeCommand().");
		Runtime rt = Runtime.getRuntime();
		Process prcs = null;

		InputStream is = null;
		InputStream err = null;
		
		try {
			prcs = rt.exec(command);
			prcs.waitFor();
			is = prcs.getInputStream();			
			err = prcs.getErrorStream();
			
			if(is != null)
			{
				is.close();
				is = null;
			}	
			if(err != null)
			{
				err.close();
				err = null;
			}
		} //end try
		catch( InterruptedException ie )
		{
			System.out.println(command + " interrupted");
		} //end catch
		catch( IOException ie )
		{
			System.out.println("Unable to execute " + command);
		} //end catch
		finally {
			if( prcs != null ) {
				prcs.destroy();
			}
		}
		
	}

}//end AuditManager Class
