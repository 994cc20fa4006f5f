/*
 * Exercises Baseline by printing the directories it derives from the default base and from an
 * explicit base. It then looks up the version and image for a fixed set of component
 * subdirectories under a third base. Each lookup has its own try, so a missing file is printed and
 * the loop goes on. Last, it lists the subdirectories of DISK and repeats both lookups on each
 * nested path. Apart from the first two objects, the output depends on what exists on disk.
 */
package com.sun.oz.baseline;

/**
 *   Simple test program
 */
public class BaselineTest {

    public static void main (String [] args) {
	Baseline b = null;

	System.out.println("*****Exercising Baseline class:*****\n");
	System.out.println("");

	System.out.println("Creating Baseline object with patchid: 999999-01...");
        // The one-argument constructor falls back to the default base directory.
        b = new Baseline("999999-01");
	System.out.println("getBasedir returns: " + b.getBasedir());
	System.out.println("getPatchdir returns: " + b.getPatchdir());

	System.out.println("");
	System.out.println("Creating Baseline object with patchid: 999999-01-image and basedir: /my/dir...");
        b = new Baseline("999999-01-image", "/my/dir");
        System.out.println("getBasedir returns: " + b.getBasedir());
        System.out.println("getPatchdir returns: " + b.getPatchdir());

	System.out.println("");
	System.out.println("Creating Baseline object with patchid: 999999-01-image and basedir: \n/home/devuser/CSM_services/firmware...");
        // This third object is the one that every file lookup below uses.
        b = new Baseline("999999-01-image",
	    "/home/devuser/CSM_services/firmware");

	String [] subdirs = {
	    "CRM-F",
	    "CRM-F-NVSRAM",
	    "IOM-F",
	    "IOM-F-NVSRAM",
	    "IOM-S",
	    "IOM-S-NVSRAM",
	};

	for (int i=0; i<subdirs.length; i++) {
	    try {
	    	System.out.println("getVersion(\"" + subdirs[i] + 
		    "\") returns: " + b.getVersion(subdirs[i]));
	    }
	    catch (java.io.FileNotFoundException mye) {
		System.out.println("ERROR: Cannot find file:" + mye.getMessage());
	    }
	    catch (java.io.IOException ioe) {
		System.out.println("ERROR: Cannot read file:" + ioe.getMessage());
	    }

	    
	    // The image lookup runs whether or not the version lookup succeeded.
	    try {
	    	System.out.println("getImage(\"" + subdirs[i] + 
		    "\") returns: " + b.getImage(subdirs[i]));
	    }
	    catch (java.io.FileNotFoundException mye) {
		System.out.println("ERROR: Cannot find file:" + mye.getMessage());
	    }
	    catch (java.io.IOException ioe) {
		System.out.println("ERROR: Cannot read file:" + ioe.getMessage());
	    }

	}

	System.out.print("getDirectoryList(\"DISK\") returns:");
	// The result is null when DISK is not a directory, which is why both loops test subdirs for
	// null.
	subdirs = b.getDirectoryList("DISK");
	for (int i=0; subdirs != null && i<subdirs.length; i++) {
	    System.out.print(" " + subdirs[i]);
	}
	System.out.println("");

	for (int i=0; subdirs != null && i<subdirs.length; i++) {
	    try {
	    	// Nested paths are joined with a literal "/" rather than File.separator. print for the
	    	// version and println for the image keep them on one line for each disk.
	    	System.out.print("getVersion(\"" + subdirs[i] + 
		    "\") returns:" + b.getVersion("DISK" + "/" + subdirs[i]));
	    }
	    catch (java.io.FileNotFoundException mye) {
		// When the version lookup fails, this println ends the line, so that disk's image result
		// starts on a fresh line.
		System.out.println("ERROR: Cannot find file:" + mye.getMessage());
	    }
	    catch (java.io.IOException ioe) {
		System.out.println("ERROR: Cannot read file:" + ioe.getMessage());
	    }

	    
	    try {
	    	System.out.println("getImage(\"" + subdirs[i] + 
		    "\") returns:" + b.getImage("DISK" + "/" + subdirs[i]));
	    }
	    catch (java.io.FileNotFoundException mye) {
		System.out.println("ERROR: Cannot find file:" + mye.getMessage());
	    }
	    catch (java.io.IOException ioe) {
		System.out.println("ERROR: Cannot read file:" + ioe.getMessage());
	    }

	}
	// Ends the last line, which the DISK listing might otherwise leave open.
	System.out.println("");
    }
}
