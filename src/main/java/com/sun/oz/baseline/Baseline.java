/*
 * Resolves files for one patch, held in a patch directory built as the base directory plus
 * File.separator plus the patch id, with one subdirectory per component. getVersion reads the
 * first line of subdir/baseline.txt, while getImage and getCanonicalPath check that
 * subdir/image.fw opens and return its path. getDirectoryList names the child directories of a
 * subdir. Each call rebuilds its path by string concatenation and keeps nothing between calls.
 */
package com.sun.oz.baseline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;

public class Baseline
{
    private static final String baseline_file = "baseline.txt";
    private static final String image_file = "image.fw";
    private static final String basedir_default = "/var/sadm/swimages";
    private String basedir;
    private String patch_id;
    private String patchdir;

    public Baseline(String hba_patch_id)
    {
	this(hba_patch_id, basedir_default);
    }
    
    public Baseline(String hba_patch_id, String hba_basedir)
    {
	basedir = hba_basedir;
        patch_id = hba_patch_id;
	// Fixed at construction because there are no setters; for example, base "/a" and id "X" give
	// "/a/X" on Unix.
	patchdir = basedir + File.separator + hba_patch_id;
    }

    public String getBasedir() {
	return basedir;
    }

    public String getPatchId() {
	return patch_id;
    }

    public String getPatchdir() {
	return patchdir;
    }

    public String getVersion(String subdir)
	throws java.io.IOException, java.io.FileNotFoundException
    {
	// subdir is appended as given, so a nested value such as "DISK/x" reaches a deeper directory.
	String sdir = patchdir + File.separator + subdir;
	String bfile = sdir + File.separator + baseline_file;
	FileReader f = null;
	BufferedReader b = null;
    	File f1 = new File (bfile);
    	// A missing or unopenable file throws FileNotFoundException here, and the caller receives
    	// it.
    	f = new FileReader (f1);
    	b = new BufferedReader (f);
        String line = b.readLine();
	// Only the first line is read, and anything after it is ignored.
	b.close();
	// An empty file has no version.
	if (line == null)
	    throw new java.io.IOException(bfile);
	// trim whitespace from both ends
	line = line.trim();
	return line;
    }

    public String getImage(String subdir) throws java.io.IOException, java.io.FileNotFoundException {
	String sdir = patchdir + File.separator + subdir;
	String bfile = sdir + File.separator + image_file;

	FileReader f = null;
	File f1 = new File(bfile);
    	// The reader is opened only to prove that the file exists and can be read, then closed at
    	// once. The path returned is the raw concatenation, not normalized.
    	f = new FileReader(f1);
	f.close();
	return bfile;
    }

    public String getCanonicalPath(String subdir) 
	throws java.io.IOException, java.io.FileNotFoundException
    {

	String sdir = patchdir + File.separator + subdir;
	String bfile = sdir + File.separator + image_file;

	FileReader f = null;
    	File f1 = new File (bfile);
    	f = new FileReader (f1);
	f.close();

	// Unlike getImage, this resolves "." and ".." segments and symbolic links, and it can itself
	// throw IOException.
	return f1.getCanonicalPath();
    }

    public String [] getDirectoryList(String subdir)
    {
	String sdir = patchdir + File.separator + subdir;
	File f1 = new File(sdir);
        String [] sdirs = null;
	// When sdir is missing or is not a directory, the method returns null, so callers must check
	// for null.
	if (f1.isDirectory() == true) {
	    sdirs = f1.list( new FilenameFilter() {
		public boolean accept(File dir, String name) {
		    // The filter keeps only entries that are directories and drops plain files; File.list
		    // gives no fixed order.
		    File fullf = new File(dir + File.separator + name);
		    if (fullf.isDirectory() == true)
			return true;
		    else
			return 
			    false;
		}
	    });
	}
	return sdirs;
    }
}
