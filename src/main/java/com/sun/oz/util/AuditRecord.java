package com.sun.oz.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Each session line starts with "s<sessionId>.csm:" and is followed by array names, each ending in
 * a comma.
 */
public class AuditRecord
{
	private String sessionId = "";
	private String csmName = "";

	
	public AuditRecord(String sessionId, String csmName)
	{
		this.sessionId = sessionId;
		this.csmName = csmName;
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}

	public String getCSMArrayName()
	{
		return this.csmName;
	}

	/**
	 * Copies every master line that contains "csm:" or "host:" into the copy and drops all other
	 * lines. Adds this array to the first matching session line whose result stays short enough.
	 * Example: "s1.0.csm:a," becomes "s1.0.csm:a,b,".
	 */
	public void addEntry(String installAuditFile, String installAuditFileCopy)
	{
		Utility.print_debug("Entered AuditRecord: addEntry().");
		FileReader in = null;
		try
		{
			in = new FileReader(installAuditFile);
		}
		catch(FileNotFoundException f)
		{
			System.err.println("Specified patch list file was not found.");
			return;
		}
		BufferedReader inBuf = new BufferedReader(in);
		String lineStr = null;
		//Store the current sessionID entry in the audit log string
		String curSession = "s"+getSessionId()+".csm:";
		FileWriter out = null;
		boolean entryFlag = false; //Used to flag whether an entry has been added to the audit file
		String hostString = "host:";
		String patchString ="csm:";
		int hostIndex = -1;
		int patchIndex = -1;
		
		try
		{
			while (null != (lineStr = inBuf.readLine()))
			{
				Utility.print_debug("AuditRecord: addEntry(): WHILE LOOP");
				Utility.print_debug("The line is: "+lineStr);
				//Only audit lines containing "csm:" or "host:" are copied
				patchIndex = lineStr.indexOf(patchString);
				hostIndex = lineStr.indexOf(hostString);
				if(patchIndex != -1 || hostIndex != -1)
				{
					Utility.print_debug("AuditRecord: addEntry():WHILE LOOP");
					Utility.print_debug("The line is: "+lineStr);
					if(lineStr.startsWith(curSession) && !entryFlag)
					{
						// The check leaves out the trailing comma, so a line can grow to 256
						// characters. For example, 250 + 5 = 255, which passes, and the line
						// becomes 256 with the comma.
						if(lineStr.length() + getCSMArrayName().length() < 256){
							lineStr = lineStr + getCSMArrayName()+",";
							entryFlag = true;
						}
						else{
							entryFlag = false;
						}//end if
					}
					try
					{
						Utility.print_debug("Wrote line "+lineStr+" to audit record.");
						// The copy is opened in append mode for every line, which is why
						// loadRecords empties it first.
						out= new FileWriter(installAuditFileCopy,true);
						out.write(lineStr);
						out.write("\n");
						out.flush();
						out.close();
						out = null;
					}
					catch(IOException io)
					{
						System.out.println(io.getMessage());
						io.printStackTrace();
					}
				} //other lines are not copied
			}
			inBuf.close();
		}//end try
		catch (IOException e)
		{
			System.err.println("Error detected while processing patch list file: " + e.getMessage());
		}
		
		
		// A full or missing session line leads to a new line "s<id>.csm:<name>," at the end. One
		// session can therefore span several lines, and getArraysUpgraded reads all of them.
		if(entryFlag == false){ //no entry in the audit file, so create a new entry
			//Add the new installed CSM entry to the end of audit file
			Utility.print_debug("AuditRecord: addEntry(): there exists no entry for the current session");
			lineStr = curSession + getCSMArrayName()+",";
				try
				{
					out= new FileWriter(installAuditFileCopy,true);
					out.write(lineStr);
					out.write("\n");
					out.flush();
					out.close();
					out = null;
				}
				catch(IOException io)
				{
					System.out.println(io.getMessage());
					io.printStackTrace();
				}
		}
		
	}//end addEntry

	/**
	 * Removes this array from each session line that lists it. Lines without "csm:" or "host:" are
	 * dropped, as in addEntry. entryDeleted only decides whether the message below is printed.
	 */
	public void deleteEntry(String installAuditFile, String installAuditFileCopy)
	{
		Utility.print_debug("Entered AuditRecord: deleteEntry().");
		LineParser lp = new LineParser();
		FileReader in = null;
		try
		{
			in = new FileReader(installAuditFile);
		}
		catch(FileNotFoundException f)
		{
			System.err.println("Specified patch list file was not found.");
			return;
		}
		BufferedReader inBuf = new BufferedReader(in);
		String lineStr = null;
		String line1 = null;
		String line2 = null;
		//Store the current sessionID entry in the audit log string
		String curSession = "s"+getSessionId()+".csm:";
		FileWriter out = null;
		boolean entryDeleted = false; //Used to flag whether an entry has been removed from the audit file
		String hostString = "host:";
		String patchString ="csm:";
		int hostIndex = -1;
		int patchIndex = -1;
		
		try
		{
			while (null != (lineStr = inBuf.readLine()))
			{
				Utility.print_debug("AuditRecord: deleteEntry(): WHILE LOOP");
				Utility.print_debug("The line is: "+lineStr);
				//Only audit lines containing "csm:" or "host:" are copied
				patchIndex = lineStr.indexOf(patchString);
				hostIndex = lineStr.indexOf(hostString);
				if(patchIndex != -1 || hostIndex != -1)
				{
					if(lineStr.startsWith(curSession))
					{
						lp.setSeparator(",");
						line1 = ""; // Store linePart 1 that occurs before getCSMArrayName() in line
						line2 = ""; // Store linePart 2 that occurs after getCSMArrayName() in line
						// Only a whole entry, after the ':' or a ',', is this array's name.
						String entry = (lineStr.indexOf(":"+getCSMArrayName()+",") != -1 ? ":" : ",")+getCSMArrayName()+",";
						if(lp.hasToken(lineStr, entry)) {
							lp.setSeparator(" ");
							line1 = lp.getTokenPrefix(lineStr, entry)+entry.charAt(0);
							Utility.print_debug("AuditRecord: deleteEntry(): line1 = "+line1);
							line2 = lp.getTokenSuffix(lineStr, entry);
							Utility.print_debug("AuditRecord: deleteEntry(): line2 = "+line2);
							// For example, removing "b" from "s1.0.csm:a,b," leaves "s1.0.csm:a,".
							lineStr = line1 + line2;
							// Removing the only name, as in "s1.0.csm:a,", leaves just
							// "s1.0.csm:", so the line ends with the session prefix.
							if(lineStr.endsWith(curSession)) {
								//the session has no arrays left, so its line is dropped
								entryDeleted = true;
								continue;
							}
							else{
								Utility.print_debug("AuditRecord: deleteEntry(): line = "+lineStr);
								entryDeleted = true;
							}
						}
					}//end if
					try
					{
						out= new FileWriter(installAuditFileCopy,true);
						out.write(lineStr);
						out.write("\n");
						out.flush();
						out.close();
						out = null;
					}
					catch(IOException io)
					{
						System.out.println(io.getMessage());
						io.printStackTrace();
					}
				} //other lines are not copied
			}
			inBuf.close();
		}//end try
		catch (IOException e)
		{
			System.err.println("Error detected while processing patch list file: " + e.getMessage());
		}
		
		
		if(entryDeleted == false){
			//There was no entry for this array in the session
			Utility.print_debug("AuditRecord: deleteEntry(): there exists no entry for the current session");
			System.out.println("There exists no audit file entry for the CSMArray "+getCSMArrayName()+" in session "+getSessionId());
		}	
	}
}//end AuditRecord
