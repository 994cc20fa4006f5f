/*
 * Copies a master audit file into a separate audit record file, editing on the way the line keyed
 * by the record's name plus ":". addEntry asks getPatchesInstalled for the installed revisions of
 * the patch's base code, which it reads from "showrev -p" output through getLine and sort. It then
 * appends the newest revision to that line or adds a fresh two-revision line. deleteEntry instead
 * drops that line or cuts it off after the patch id. getPatchesInstalled stores the base code in
 * the basecode field, so addEntry must call it before building any revision text; both editing
 * methods append to the record file, so lines written before an early return stay there.
 */
package com.sun.oz.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CSMRecord {

	/**
	 * Set only by the constructor; addEntry and deleteEntry read them through the getters to find
	 * the record's line (name plus ":") and the patch id to add or remove.
	 */
	private String csmName, patch;

	/**
	 * Base code taken from the patch id by getPatchesInstalled; it stays "" until that method
	 * runs, and addEntry relies on that call to fill it before composing any "basecode-revision"
	 * text.
	 */
	String basecode = "";

	public CSMRecord(String aName, String aPatchId) {
		csmName = aName;
		patch = aPatchId;
	}

	public String getCSMArrayName() {
		return csmName;
	}

	public String getPatchId() {
		return patch;
	}

	/**
	 * Copies every master audit line that holds neither "csm:" nor "host:" to anAuditRecord,
	 * appending to that file. The line starting with "name:" gets the newest installed revision
	 * added. Returns false when fewer than two revisions are installed, when the line already ends
	 * with the newest revision, when it already holds the patch id, or when the master cannot be
	 * opened.
	 */
	public boolean addEntry(String masterAudit, String anAuditRecord) {

		Utility.print_debug("Entered CSMRecord: addEntry().");
		boolean nothingWrong = true;
		LineParser aParser = new LineParser();

		FileReader fReader = null;
		try {
			fReader = new FileReader(masterAudit);
		} catch (FileNotFoundException e) {
			System.err.println("Specified master audit file was not found.");
			return false;
		}
		BufferedReader buffReader = new BufferedReader(fReader);
		boolean lineModified = false;
		String cmdLine = null;

		String csmName = getCSMArrayName();
		String patch = getPatchId();
		String csmPatch = csmName + ":";

		String olderRevision = "";
		String newestRevision = "";
		int basecodeLen = 0, secondElementLen = 0, lineLen;
		// Must run before basecode is read below, since it sets that field; a patch id without "-"
		// makes it throw StringIndexOutOfBoundsException, which is not caught here.
		Enumeration patchesInstalled = getPatchesInstalled(patch);

		if (patchesInstalled != null) {
			int counter = 0;
			// The enumeration holds one or two revisions, older first: olderRevision and
			// newestRevision; with a single revision newestRevision stays "".
			while (patchesInstalled.hasMoreElements()) {
				if (counter == 0) {
					olderRevision = (String) patchesInstalled.nextElement();
				} else {
					newestRevision = (String) patchesInstalled.nextElement();
					secondElementLen = newestRevision.length();
				}
				counter++;
			}

			if (olderRevision.equals("")) {
				System.out.println("No patch with base code " + basecode
						+ " is installed on the system.");
				return false;
			}
			if (newestRevision.equals("")) {
				Utility
						.print_debug("No CSMRecord is entered into the audit file since only one patch is installed on the system and so it is the first install and not upgrade.");
				System.out.println("The CSMArray " + csmName
						+ " cannot be downgraded since " + "the firmware images\n"
						+ "to perform this operation is not available on "
						+ "the management host system.");
				return false;
			}
			try {
				String csmPattern = "csm:";
				String hostPattern = "host:";
				basecodeLen = basecode.length();
				// Lines holding "csm:" or "host:" are dropped; every other line is appended to
				// anAuditRecord, reopening the file for each line.
				while ((cmdLine = buffReader.readLine()) != null) {
					int foundCSMPos = cmdLine.indexOf(csmPattern);
					int foundHostPos = cmdLine.indexOf(hostPattern);
					if ((foundCSMPos == -1) && (foundHostPos == -1)) {
						Utility.print_debug("CSMRecord: addEntry():WHILE LOOP");
						Utility.print_debug("The line is: " + cmdLine);

						if (cmdLine.startsWith(csmName + ":")) {
							Utility
									.print_debug("Line starts with: " + csmName
											+ ":");
							lineLen = cmdLine.length();
							Utility
									.print_debug("CSMRecord: addEntry(): The lineLen = "
											+ lineLen);
							Utility
									.print_debug("CSMRecord: addEntry(): The basecodeLen = "
											+ basecodeLen);
							Utility
									.print_debug("CSMRecord: addEntry(): The secondElementLen = "
											+ secondElementLen);
							// The newest revision already closes the line, so the method stops;
							// lines copied so far remain in the record.
							if (cmdLine.endsWith(basecode + "-" + newestRevision + ",")) {
								Utility
										.print_debug("Audit file shows that the last patch installed is "
												+ basecode
												+ "-"
												+ newestRevision
												+ " Audit file is not modified.");
								buffReader.close();
								return false;
							}
							// E.g. a 240-character line with a 6-character base code and a
							// 2-character revision sums to 248 and is extended; above 254 the line
							// is copied unchanged and lineModified is cleared, so a fresh line is
							// added after the loop.
							if (lineLen + basecodeLen + secondElementLen > 254) {
								lineModified = false;
							} else {
								// Substring test through indexOf, so the patch id appearing
								// anywhere in the line ends the method with false.
								if (aParser.hasToken(cmdLine, patch)) {
									buffReader.close();
									return false;
								}
								cmdLine = cmdLine + basecode + "-" + newestRevision
										+ ",";
								lineModified = true;
							}
						}
						try {
							FileWriter fWriter = new FileWriter(anAuditRecord,
									true);
							fWriter.write(cmdLine);
							fWriter.write("\n");
							Utility.print_debug("Wrote line " + cmdLine
									+ " to audit record.");
							fWriter.flush();
							fWriter.close();
						} catch (IOException ex) {
							System.out.println(ex.getMessage());
							ex.printStackTrace();
						}
					}
				}
				buffReader.close();
			} catch (IOException ex) {
				System.err
						.println("Error detected while processing master audit file: "
								+ ex.getMessage());
				return false;
			}

			// Reached when no line for the name was extended; e.g. name A, base code 111111 and
			// revisions 01 and 02 yield "A:111111-01,111111-02,".
			if (lineModified == false) {
				Utility
						.print_debug("CSMRecord: addEntry(): there exists no entry for the current CSMArray");
				String newLine = csmPatch + basecode + "-" + olderRevision + "," + basecode
						+ "-" + newestRevision + ",";
				Utility.print_debug("Adding this line to master audit: "
						+ newLine);
				try {
					FileWriter fWriter = new FileWriter(anAuditRecord, true);
					fWriter.write(newLine);
					fWriter.write("\n");
					fWriter.flush();
					fWriter.close();
				} catch (IOException x) {
					System.out.println("IOException: " + x.getMessage());
					x.printStackTrace();
				}
			}
			// nothingWrong is only ever assigned true in this method, so every path reaching here
			// returns true.
			return nothingWrong;
		}
		// A null result from getPatchesInstalled (showrev failed, no output or no matching entry)
		// ends here before anything is written.
		return false;
	}

	/**
	 * Splits patchId at "-" into basecode (stored in the field) and version, then scans "showrev -p"
	 * output for "Patch: basecode" entries. Returns null when showrev cannot be run, or when there
	 * is no output or no entry;
	 * otherwise one revision, or the two highest in ascending order.
	 */
	protected Enumeration getPatchesInstalled(String patchId) {

		Utility.print_debug("Entered CSMRecord: getPatchesInstalled()");
		String sessionMessages = "";
		String line = null;
		LineParser aParser = new LineParser();
		// With the default " " separator, "111111-02" gives basecode "111111" and version "02";
		// version is only logged.
		basecode = aParser.getTokenPrefix(patchId, "-");
		String version = aParser.getTokenSuffix(patchId, "-");
		Utility.print_debug("CSMRecord: getPatchesInstalled(): basecode = "
				+ basecode);
		Utility.print_debug("CSMRecord: getPatchesInstalled(): version = "
				+ version);

		try {
        	// The reader thread is started before waitFor and joined afterwards for at most 15
        	// seconds, and only then is the buffer read; any exception, including failure to start
        	// showrev, returns null.
        	Process patchlistProcess =  Runtime.getRuntime().exec("showrev -p");
            final InputStream inStream = patchlistProcess.getInputStream();

            StringBuffer patchList = new StringBuffer("");
            StreamReader patchListThread = new StreamReader(inStream, patchList);
            patchListThread.start();
            patchlistProcess.waitFor();
            patchListThread.join(15000);
            sessionMessages = patchList.toString(); 			
			
		} catch (Exception e) {
            String errMsg = e.getMessage();
            System.out.println(errMsg);
            return null;
		}
		Utility
				.print_debug("CSMRecord: getPatchesInstalled(): sessionMessages  =  "
						+ sessionMessages);
		Vector versionList = new Vector();

		String token1 = "";
		int pos = 0;
		if (sessionMessages.equals("")) {
			System.out.println("No patch with basecode " + basecode
					+ "is installed on the system.");
			return null;
		}

		String line1 = "Patch: " + basecode;

		// Each pass takes the first remaining line holding "Patch: basecode", records the text
		// after "basecode-" up to the next space, then cuts sessionMessages 14 characters past the
		// start of that entry so its "Patch: " prefix is gone and the next getLine finds a later
		// entry.
		while (null != (line = getLine(line1, sessionMessages))) {
			Utility
					.print_debug("CSMRecord: getPatchesInstalled(): Within WHILE LOOP");
			try {
				String tempLine = "Patch: " + basecode + "-";
				token1 = aParser.getTokenSuffix(line, tempLine);
				versionList.addElement(token1);
				tempLine = "Patch: " + basecode + "-" + token1;
				pos = sessionMessages.indexOf(tempLine);
			} catch (StringIndexOutOfBoundsException e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				break;
			}
			sessionMessages = sessionMessages.substring(pos + 14);
		}
		Vector orderedVersionList = new Vector();
		int versionVectorLen = versionList.size();
		Utility.print_debug("versionVectorLen = " + versionVectorLen);
		// After the ascending sort the last two elements are the two greatest, kept older first;
		// e.g. 01, 03, 02 returns 02 then 03.
		if (versionVectorLen > 1) {
			Vector reverseList = new Vector();
			// sort reorders versionList in place and returns it, so both names refer to one
			// vector.
			reverseList = sort(versionList);
			String secondLastElement = (String) reverseList
					.elementAt(versionVectorLen - 2);
			String lastElement = (String) reverseList
					.elementAt(versionVectorLen - 1);
			orderedVersionList.addElement(secondLastElement);
			orderedVersionList.addElement(lastElement);
			Utility.print_debug("Added elements to orderedVersionList");
		} else if (versionVectorLen == 1) {
			String lElement = (String) versionList.firstElement();
			orderedVersionList.addElement(lElement);
		} else {
			return null;
		}
		Utility.print_debug("Returning from CSMRecord: getPatchesInstalled()");
		return orderedVersionList.elements();
	}

	//sort the revision numbers and return the vector
	private Vector sort(Vector versionList) {
		Utility.print_debug("Entered CSMRecord.sort().");
		String temp;
		int i, j;
		// Bubble sort in String.compareTo order: each of size passes swaps adjacent out-of-order
		// pairs, so revisions compare as text and equal-width ones such as 02, 09, 10 end
		// ascending.
		for (i = 0; i < versionList.size(); i++) {
			for (j = 0; j < versionList.size() - 1; j++) {
				Utility.print_debug("innerCounter = " + j);
				Utility.print_debug("outerCounter = " + i);
				String stringA = (String) versionList.elementAt(j);
				Utility.print_debug("stringA = " + stringA);
				String stringB = (String) versionList.elementAt(j + 1);
				Utility.print_debug("stringB = " + stringB);
				if (stringA.compareTo(stringB) > 0) {
					Utility.print_debug("stringA.compareTo(stringB)");
					temp = (String) versionList.elementAt(j);
					versionList.setElementAt(versionList.elementAt(j + 1), j);
					versionList.setElementAt(temp, j + 1);
				}
			}
		}
		return versionList;
	}

	/**
	 * Copies the master audit into anAuditRecord as addEntry does, dropping "csm:" and "host:"
	 * lines, and edits the line for the name: if the patch id is its first entry the line is left
	 * out, and entries after the patch id are cut off. Returns false when no line was changed or
	 * on a read error.
	 */
	public boolean deleteEntry(String masterAudit, String anAuditRecord) {
		Utility.print_debug("Entered CSMRecord: removeEntry().");
		boolean nothingWrong = true;
		LineParser aParser = new LineParser();
		FileReader fReader = null;
		try {
			fReader = new FileReader(masterAudit);
		} catch (FileNotFoundException e) {
			System.err.println("Specified master audit file was not found.");
			return false;
		}
		BufferedReader buffReader = new BufferedReader(fReader);
		String cmdLine = null;

		String csmName = getCSMArrayName();
		String patch = getPatchId();
		Utility
				.print_debug("CSMRecord: deleteEntry(): csmArrayName = " + csmName);
		Utility.print_debug("CSMRecord: deleteEntry(): patchId = " + patch);
		boolean lineModified = false;

		try {
			String csmPattern = "csm:";
			String hostPattern = "host:";
			while ((cmdLine = buffReader.readLine()) != null) {

				int foundCSMPos = cmdLine.indexOf(csmPattern);
				int foundHostPos = cmdLine.indexOf(hostPattern);
				if ((foundCSMPos == -1) && (foundHostPos == -1)) {
					Utility.print_debug("CSMRecord: deleteEntry():WHILE LOOP");
					Utility.print_debug("The line is: " + cmdLine);
					if (cmdLine.startsWith(csmName + ":")) {
						Utility.print_debug("Line starts with: " + csmName
								+ ":");
						aParser.setSeparator(",");
						String line1 = "";
						String line2 = "";
						// Substring test; the separator set just above is not used by hasToken,
						// and a space is restored before the prefix and suffix lookups.
						if (aParser.hasToken(cmdLine, patch)) {
							aParser.setSeparator(" ");
							line1 = aParser.getTokenPrefix(cmdLine, patch);
							Utility
									.print_debug("CSMRecord: deleteEntry(): line1 = "
											+ line1);
							// E.g. "A:111111-01,111111-02," with patch 111111-01 gives prefix
							// "A:", so continue skips the write and the whole line is dropped.
							if (line1.equals(csmName + ":")) {
								lineModified = true;

								continue;
							}
							line2 = aParser.getTokenSuffix(cmdLine, patch);
							// The suffix is the text after the patch up to a space: "," means the
							// patch is the last entry, so the line is copied unchanged without
							// setting lineModified; otherwise e.g. "A:x-01,x-02,x-03," with patch
							// x-02 becomes "A:x-01,x-02,".
							if (!line2.equals(",")) {
								cmdLine = line1 + patch + ",";
								Utility
										.print_debug("CSMRecord: deleteEntry(): line = "
												+ cmdLine);
								lineModified = true;
							}
						}
					}
					try {
						FileWriter fWriter = new FileWriter(anAuditRecord, true);
						fWriter.write(cmdLine);
						fWriter.write("\n");
						fWriter.flush();
						fWriter.close();
					} catch (IOException ex) {
						System.out.println(ex.getMessage());
						ex.printStackTrace();
					}
				}
			}
			buffReader.close();
		} catch (IOException ex) {
			System.err
					.println("Error detected while processing master audit file: "
							+ ex.getMessage());
			return false;
		}
		if (lineModified == false) {
			Utility
					.print_debug("CSMRecord: deleteEntry(): there exists no entry for the CSMArray "
							+ csmName);
			nothingWrong = false;
		}
		return nothingWrong;
	}

	protected String getLine(String token, String str) {
		Utility.print_debug("Entered CSMRecord: getLine()");
		// Splits on newlines, skipping empty lines, and returns the first line containing token
		// anywhere, or null when none does.
		StringTokenizer strTokenizer = new StringTokenizer(str, "\n");
		String line = null;
		String requestedToken = null;
		while (strTokenizer.hasMoreTokens()) {
			line = strTokenizer.nextToken();
			if (line.indexOf(token) != -1) {
				requestedToken = line;
				break;
			}
		}
		Utility.print_debug("Returning from CSMRecord: getLine()");
		return requestedToken;
	}
}
