package com.sun.oz.util;

import com.sun.oz.log.SlmLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 *  The SlmProperties class wraps the routines of the class
 *  Properties.  The biggest addition is allowing for reading
 *  the properties file from the classpath.
 */
public class SlmProperties {
    // Retrieve the classloader.

    protected ClassLoader cl = SlmProperties.class.getClassLoader();

    /*
     * A point of control for setting slm configuration default file.
     */
    private static String  primaryConfFileString =
        "/etc/opt/SUNWppro/etc/slm.conf";
    // The empty name selects the bundled Slm.properties resource.
    private static String defaultConfFileString = "";
    /**
     * Resource names take '/' on every platform. It is used as a resource name by
     * getResourceAsStream, and without its first character by ClassLoader.getResource.
     */
    private static  String DEFAULTPROPERTIES = "/com/sun/oz/conf/Slm.properties";

    private static String SLMJARFILE = "slm.jar";

    /**
     * The actual attributes
     */
    protected static Properties props;

    /**
     *  A static singleton reference to the slm properties
     */
    private static SlmProperties slmprops;

    // SCCS ID
    private static final String sccsID = "1.1";
    // private data for logging
    protected static SlmLog log;

    // protected locale information
    protected Locale locale = null;
    protected String localeString;

    /*
     *  Reference to the actual configuration file
     */
    private File actualConfFile = null;

    /*
     *  Local reference to the passwd file
     */
    private String passwd;

    /*
     *  Uses the given properties list as the shared properties.
     */
    protected SlmProperties(Properties pr) {
        // props is static, so this replaces the property list for every instance, including the
        // current singleton; slmprops itself is not changed.
        props = pr;
        log = SlmLog.getInstance();
    }

    /*
     * Uses the default configuration file.
     */
    protected SlmProperties()
    {
        this(defaultConfFileString);
    }

    /*
     *  Create a List with almost default values except for
     *  the config file name!
     *  The argument passed to this constructor is used as
     *  the slm.conf file name.
     */
    protected SlmProperties(String confFile)
    {
        /*
         *  Boolean flag, if "true" the bundled default properties
         *  resource is loaded instead of a configuration file.
         */
        boolean useDefault = false;
        // An existing shared list is reused, so loading a file here merges its keys over those
        // already present rather than starting empty.
        props = (props == null) ? new Properties() : props;
        log = SlmLog.getInstance();
        // An empty name selects the bundled Slm.properties resource. No file is read,
        // actualConfFile stays null and slm.installdir.oz is not checked.
        if (confFile.length() == 0) {
            useDefault = true;
	    }

        try {
            if (useDefault != true) {
                /* a relative name is searched for next to the SLM
                 * resources or along the CLASSPATH
                 */
                File file = new File(confFile);
                if (!file.isAbsolute()) {
                    // getFullPathFileStr returns "" when no candidate exists; that case ends
                    // construction with an Error.
                    String fullPathSlmFileStr = getFullPathFileStr(confFile);
                    if (fullPathSlmFileStr.compareTo("") == 0){
                        throw new IOException("\nUnable to locate "+
                            "..." + confFile+" file.\n"+
                            "Verify that the runtime environment "+
                            "has been setup correctly to use SLM.\n" +
                            "Process terminating!");
                    }
                    file = new File(fullPathSlmFileStr);
                    // A resolved relative file is recorded under slm.default.conf.file; an
                    // absolute name is loaded without setting that key.
                    FileInputStream in = new FileInputStream(file);
                    props.load(in);
                    in.close();
                    // Default configuration file found
                    props.setProperty("slm.default.conf.file", 
                        fullPathSlmFileStr);
                }else if (file.exists()) {
                    FileInputStream in = new FileInputStream(file);
                    load(in);
                    in.close();
                }else {
                    throw new IOException("\nUnable to locate " + file + ".\n"+
                        "Verify that the runtime environment " +
                        "has been setup correctly to use SLM.\n" +
                        "Process terminating!");
                }
                /*
                 *  At this point, a "slm.conf" configuration file has been
                 *  found on the machine's file system. 
                 */
                actualConfFile = file;

                /*
                 *  Finally check to see if "slm.installdir.oz" is defined in
                 *  the retrieved configuration file.
                 */
                if (getProperty("slm.installdir.oz") == null) {
                    throw new IOException("\nA corrupt SLM configuration file"+
                        " was detected.\n" +
                        "The \"slm.installdir.oz\" property is undefined.\n");
                }
            } else {
                InputStream in = getClass().getResourceAsStream(DEFAULTPROPERTIES);
                load(in);
                in.close();
	        }
        } catch(IOException e) {
	        // Every IOException, including the not-found and missing-key cases, becomes an Error,
	        // so callers cannot handle it as a checked exception. slmprops keeps its previous
	        // value because it is assigned only at the end.
	        throw new
		         Error("SlmProperties(): Problem detected while"+
                 " defining SLM properties." + e.getMessage());
        }

        //Determine the locale for use with various messages.
        localeString = getProperty("slm.locale");

        // Falls back to the JVM default locale, e.g. "en_US", and to "C" if that string is empty,
        // so localeString is never null once this constructor returns.
        if (localeString == null || localeString.length() == 0) {
            localeString = Locale.getDefault().toString();
            if (localeString.length() == 0) {
                localeString = "C";
            }
        }
    	// Set slmprops
	    slmprops = this;
    }

    /*
     *  This is a routine that is looking for the full path to the passed
     *  resource, without leading path.  It returns a full file pathname
     *  or an empty string.
     */
    protected String getFullPathFileStr(String slmConfFileStr) {
        String fileString = "";
        String fileSeparatorString = System.getProperty("file.separator");
        StringBuffer resourceBuffer = null;
        URL resourceUrl = null;
        StringTokenizer urlTokens = null;
        String slmJarPathStr = null;
        String protocolTypeStr = null;
        StringBuffer slmJarPathBuffer = null;
        File slmJarFile = null;
        File parentSlmJarFile = null;
        String parentSlmJarFileStr = null;
        Character charAt;
        File slmFile = null;

        // Setup the information needed to locate the properties file.
        resourceBuffer = new StringBuffer(DEFAULTPROPERTIES);
        // getResource takes the name without a leading separator:
        // "/com/sun/oz/conf/Slm.properties" becomes "com/sun/oz/conf/Slm.properties".
        resourceUrl = cl.getResource(resourceBuffer.substring(1));


        /*
         *  Check to see if a URL was retrieved to the point where the
         *  DEFAULTPROPERTIES can be found.
         */
        if (resourceUrl == null) {
            /*
             *  We want to at least try to access the default
             *  configuration from the effective CLASSPATH.
             */
            log.println(this, 4,
                    "A Uniform Resource locator (URL) for the SLM resource\n"+
                    "to locate does not exists."+
                    "Attempting to locate SLM configuration file using CLASSPATH");

            fileString = getFullPathFromClassPath(slmConfFileStr);
        } else {
            /*
             * Split the URL path into its protocol, path and entry parts.
             */
            urlTokens = new StringTokenizer(resourceUrl.getFile(), ":!");
            // getFile of a jar URL keeps the nested scheme. "file:/opt/x/lib/slm.jar!/com/..."
            // splits on ':' and '!' into "file", "/opt/x/lib/slm.jar" and "/com/...". A plain
            // directory URL gives a path such as "/opt/x/classes/com/.../Slm.properties" as a
            // single token.
            if (urlTokens.hasMoreTokens()) {
                protocolTypeStr = urlTokens.nextToken();
            } else {
                log.println(this, 4,
                        "Attempting to locate SLM configuration file using the "
                        + "effective CLASSPATH");

                fileString = getFullPathFromClassPath(slmConfFileStr);
                return (fileString);
            }

            /*
             *  Check to make sure that the description of the access method
             *  does not describe a URL-based access.
             */
            if (protocolTypeStr.compareTo("file") == 0 ) {
                if (urlTokens.hasMoreTokens()) {
                    slmJarPathStr = urlTokens.nextToken();
                } else {
                    /*
                     *  At this point, a URL has been returned but it does
                     *  not correspond to the expected format.
                     *
                     *  In the interest of rectifying the situation, the method
                     *  will attempt to retrieve the default SLM configuration
                     *  using the effective CLASSPATH.
                     */
                    log.println(this, 4,
                            "Unexpected URL format detected.\n"+
                            "Expected <path> part to SLM "
                            + "resource is unavailable.\n"+
                            "Attempting to locate SLM configuration file "+
                            "using the effective CLASSPATH");

                    fileString = getFullPathFromClassPath(slmConfFileStr);
                    return (fileString);
                }
            } else if (protocolTypeStr.compareTo("http") == 0) {
                /*
                 *  Return with an invalid string.
                 */
                log.println(this, 3,
                        "Unexpected URL format detected.\n"+
                        "Protocol type \"file\" was expected instead of "
                        + protocolTypeStr +
                        "\nEnsure that the class path to the local "+
                        "\"slm.jar\" file precedes all other possible"+
                        " class paths that can access SLM resources.");
                // The empty string makes the constructor report the file as not found; the
                // CLASSPATH search is not tried for http.
                return (fileString);
            } else {
                /*
                  *  No protocol part is present; the first token is
                  *  already the path.
                  */
                 slmJarPathStr = protocolTypeStr;
            }

            // The slm.jar name check applies only when a protocol token was split off. A path
            // taken directly from the first token is accepted whatever its last name.
            slmJarPathBuffer = new StringBuffer(slmJarPathStr);
            /*
             *  When a protocol part was present, the path must end in
             *  the slm.jar name.
             */
            if ((protocolTypeStr.compareTo(slmJarPathStr) != 0)
                && (slmJarPathStr.length() < SLMJARFILE.length()
                    || slmJarPathBuffer.substring(slmJarPathStr.length() -
                        SLMJARFILE.length())
                    .compareTo(SLMJARFILE) != 0)) {
                /*
                 * In the interest of rectifying the situation, the method
                 * will attempt to retrieve the default SLM configuration
                 * using the effective CLASSPATH.
                 */
                log.println(this, 4,
                        "SLM resource found but not in the \"slm.jar\" file."+
                        "Attempting to locate SLM configuration file " +
                        "using the effective CLASSPATH");

                fileString = getFullPathFromClassPath(slmConfFileStr);

                return (fileString);
            }

            /*
             * The SLM configuration file is searched for two directory
             * levels up from the resource, or one level up if there is
             * no such directory.
             */
            slmJarFile = new File(slmJarPathBuffer.toString()).getParentFile();
            // For "/opt/x/lib/slm.jar" the file is looked for as "/opt/x/<confFile>". When the
            // containing directory has no parent, that directory itself is used.
            parentSlmJarFile = slmJarFile.getParentFile();
            if (parentSlmJarFile == null) {
                parentSlmJarFile = slmJarFile;
            }
            parentSlmJarFileStr = parentSlmJarFile.toString();
            charAt = new Character(parentSlmJarFileStr
                    .charAt(parentSlmJarFileStr.length() - 1));

            if (charAt.equals(fileSeparatorString)) {
                slmFile = new File(parentSlmJarFile, slmConfFileStr);
            } else {
                slmFile = new File(parentSlmJarFile, fileSeparatorString +
                        slmConfFileStr);

            }
            if (slmFile.exists()) {
                fileString = slmFile.toString();
                /*
                 *  At this point the required file has been located on
                 *  filesystem resources.
                 */
            } else {
                // A miss next to the resource falls back to the CLASSPATH search, which may still
                // return "".
                fileString = getFullPathFromClassPath(slmConfFileStr);
            }
        }

        // If it is okay, return the complete path.
        return(fileString);
    }

    /*
     *  Search the CLASSPATH for a valid entry identifying
     *  the SLM configuration file.
     */
    protected String getFullPathFromClassPath(String slmConfFileStr)
    {
        String fileString = "";
        String fileSeparatorString = System.getProperty("file.separator");
        StringBuffer fileStringBuffer = null;
        File file = null ;
        File parentSlmJarFile = null;
        String parentSlmJarFileStr = null;
        File slmFile = null;
        Character charAt;
        String pathSeparatorStr = System.getProperty("path.separator");
        String classPath = System.getProperty("java.class.path");
        // Entries are tried in CLASSPATH order and the first existing match wins. Both
        // "/opt/x/lib/slm.jar" and the directory "/opt/x/lib" lead to "/opt/x/<confFile>".
        StringTokenizer pathTokens = new StringTokenizer(classPath, pathSeparatorStr);
        while (pathTokens.hasMoreTokens()) {
            /*
             * A file or directory name has been found.
             */
            fileString = pathTokens.nextToken();
            file = new File(fileString);
            /*
             * A file entry is replaced by the directory containing it.
             */
            if (file.isDirectory() != true) {
                file = file.getParentFile();
            } 
            // A bare relative jar name such as "slm.jar" has no parent directory and is skipped.
            if (file == null) {
                continue;
            }
            parentSlmJarFile = file.getParentFile();
            /*
             * Entries without a parent directory are skipped.
             */
            if (parentSlmJarFile == null) {
                continue;
            }
            parentSlmJarFileStr = parentSlmJarFile.toString() ;
            charAt = new Character(parentSlmJarFileStr
                    .charAt(parentSlmJarFileStr.length() - 1));
            if (charAt.equals(fileSeparatorString)) {
                slmFile = new File(parentSlmJarFile, slmConfFileStr);
            } else {
                slmFile = new File(parentSlmJarFile, fileSeparatorString
                        + slmConfFileStr);
            }
            if (slmFile.exists()) {
                /*
                 * At this point the required file has been located on
                 * filesystem resources.
                 */
                fileStringBuffer = new StringBuffer(slmFile.toString());
                return (fileStringBuffer.toString());
            }
        }

        /*
         *  At this point, the default SLM configuration file cannot be found
         *  with the resources given by the current user environment.
         */
        return("");
    }

    /**
     * Set the specified property overwriting any existing value.
     * The key and value cannot be null.
     * Note: When saving a Properties object, all keys and values are converted
     * to Strings before saving. When later loaded into a Properties object,
     * the objects will be referenced as Strings.
     * The properties list will be changed immediately.
     *
     * @param key String new or existing key.
     * @param value String associated value.
     * @return Object old value or null.
     */
    public synchronized Object setProperty(String key, String value) {
	return props.setProperty(key, value);
    }

    /**
     * Return an enumeration of all property names.
     * The enumeration must not be modified by the caller.
     *
     * @return Enumeration of all property names.
     */
    public Enumeration propertyNames() {
	return props.propertyNames();
    }

    /**
     * Read properties from an input stream. The format is that specified
     * for the Properties constructor.
     *
     * @param in InputStream to read properties from.
     * @exception IOException If a read error occurs.
     */
    public void load(InputStream in) throws IOException {
        props.load(in);
    }

    /**
     * List properties to a PrintStream.
     *
     * @param out PrintStream to list properties to.
     */
    public void list(PrintStream out) {
	props.list(out);
    }

    /**
     * List properties to a PrintWriter.
     *
     * @param out PrintWriter to list properties to.
     */
    public void list(PrintWriter out) {
	props.list(out);
    }

    /**
     * This method was previously used to save the Properties to disk.
     * Deprecated in favor of the store method which provides the
     * same function and allows an important comment to be saved with
     * the properties.
     */
    public void save(OutputStream out, String header) {
        props.save(out,header);
    }

    /**
     * Write properties to an output stream. The outstream is terminated with the
     * line separator for this platform. The header comment is always
     * placed first, followed immediately by a comment indicating the date
     * and time of creation. Then, all attributes
     * are written. The attribute keys and values are separated by the
     * equals '=' sign.
     *
     * @param out OutputStream to write to.
     * @param comment null ignored. Header placed first
     *	followed by the date and time of creation of this file.
     * @exception IOException If an output error occurs.
     */
    public void store(OutputStream out, String comment) throws IOException {
        props.store(out, comment);
    }

    /**
     * Retrieve the value for a property name.
     *
     * @param key Property name.
     * @return String property value or null if no value exists.
     */
    public String getProperty(String key) {
	return props.getProperty(key);
    }

    /**
     * Retrieve the value for a property name.  If the property is not
     * present, use defaultValue.
     *
     * @param key Property name of retrieve.
     * @param defaultValue to use if key is not present.
     * @return String property value or defaultValue if property is not
     * present.
     */
    public String getProperty(String key, String defaultValue) {
	return props.getProperty(key, defaultValue);
    }

    /**
     * Set the specified property overwriting any existing value.
     * The key and value cannot be null.
     * Note: When saving a Properties object, all keys and values are converted
     * to Strings before saving. When later loaded into a Properties object,
     * the objects will be referenced as Strings.
     * The properties list will be changed immediately.
     *
     * A key starting with "slm." is rewritten as "slm." + name followed
     * by the key from its ninth character on.
     *
     * @param name String to use in canonical naming.
     * @param key String new or existing key.
     * @param value String associated value.
     * @return Object old value or null.
     */
    public synchronized Object setProperty(String name, String key, String value) {
        String newKey = null;
	if (key.indexOf("slm.") == 0) {
	    newKey = new String("slm."+name+key.substring(8));
	}
	else {
	    newKey = key;
	}
	return props.setProperty(newKey, value);
    }
    /**
     * A relative name is resolved against getConfigDirectory, so actualConfFile must already be
     * set. An existing file is merged into the shared list. A missing one is created empty and
     * nothing is loaded. Either way it becomes the file used by update and lock.
     */
    public void useAlternate(String file)
	throws IOException {
	File f = new File(file);
	if (!f.isAbsolute()) {
	    f = new File(getConfigDirectory(), file);
	}
	if (f.exists()) {
	    FileInputStream in = new FileInputStream(f);
	    load(in);
	    in.close();
	}
	else {
	    // create an empty file.
	    f.createNewFile();
	}
	actualConfFile = f;
    }
    public void dump()
    {
        Enumeration propertyList = props.propertyNames();
        String key = null;
        while (propertyList.hasMoreElements()) {
            key = (String) propertyList.nextElement();
            log.println(this, 7,
                key + " = " + props.getProperty(key));
        }
    }
    public String toString() {
	return props.toString()+"("+sccsID+")";
    }

    /**
     * actualConfFile is null when the instance was built from the bundled resource or from a
     * Properties list; this call then throws NullPointerException.
     */
    public File getConfigDirectory() {
	return actualConfFile.getParentFile();
    }
    /**
     * A readable primary file wins over the default one. A file is read only on the first call or
     * after freeInstance; later calls return the same object without checking either path again.
     */
    public static SlmProperties getInstance() {
        String confFile = null;
        if ((new File(primaryConfFileString)).canRead()) 
            confFile = primaryConfFileString;
        else
            confFile = defaultConfFileString;
        if (props == null || slmprops == null) {
            slmprops = new SlmProperties(confFile);
        }
        return slmprops;
    }
    /**
     * The argument is used only when no instance exists; otherwise it is ignored.
     */
    public static SlmProperties getInstance(String confFile) {
        if (props == null || slmprops == null) {
            slmprops = new SlmProperties(confFile);
        }
        return slmprops;
    }
    
    /**
     * Clearing props as well makes the next constructor start from an empty list instead of
     * merging into the old one.
     */
    public static void freeInstance() {
        slmprops = null;
        props = null;
    }
    /**
     *  update
     *  Writes a property value into the configuration file, replacing
     *  an existing line for the key or appending a new one.
     *
     *  propName	A key into the properties Hash Table.
     *  propValue	The value of the property.
     */
    public synchronized void update(String propName, String propValue) throws Exception  {
        // Only the file changes; the in-memory list keeps its old value for propName.
        try {
            // A missing file is first written from the whole in-memory list, and then the call
            // still fails. The value passed in is therefore not written by this call.
            if (actualConfFile.exists() != true)  {
                FileOutputStream created = new FileOutputStream(actualConfFile);
                props.store(created,
                    "Created "+ actualConfFile.toString());
                created.close();
                throw new Exception(actualConfFile.toString() +
                    " is non-existent. "+
                    "\nCreated "+ actualConfFile.toString());
            }
            File tmpFile = new
                File(actualConfFile.getPath()+".tmp");
            BufferedReader slmConfReader =
	        new BufferedReader(new FileReader(actualConfFile));
            FileOutputStream outs = new FileOutputStream(tmpFile);
            PrintStream out = new PrintStream(outs);
            String line =null;
            boolean found = false;
            while ((line = slmConfReader.readLine()) != null) {
                // The key is the raw text before the first '=', compared exactly. "slm.locale=C"
                // matches slm.locale, but "slm.locale = C" does not, so a second line is appended.
                // Every matching line is rewritten, not just the first.
                int ind = line.indexOf("=");
                if (ind > -1) {
                    String key = line.substring(0, ind); // get key
                    if (key.equals(propName) == true) {
                        StringBuffer buf = new StringBuffer(key);
                        buf.append("=").append(propValue);
                        out.println(buf.toString());
                        found = true;
                    }
                    else {
                        out.println(line);
                    }
                }
                else {
                    out.println(line);
                }
            }
            if (!found) {
                StringBuffer buf = new StringBuffer(propName);
                buf.append("=").append(propValue);
                out.println(buf.toString());
            }
            outs.close();
            slmConfReader.close();
            if (tmpFile.renameTo(actualConfFile) == false) {
                throw new IOException("Error : Failed to update - "+
                    actualConfFile.toString());
            }
            out.close();
        }
        catch(FileNotFoundException fnoe) {
            throw new FileNotFoundException("Error in updating configuration file\n"+fnoe.getMessage());
        }
        catch(IOException ioe) {
            throw new IOException("Error in updating configuration file\n"+ioe.getMessage());
        }
    }
    public synchronized void lock(String lockContent) throws Exception {
        try {
            File actualLockFile =
                new File(actualConfFile.getPath()+".lock");
            if (actualLockFile.createNewFile() != true) {
                throw new Exception("SLM is in use by another process.");
            }
            // The file is removed only at normal JVM termination, and no method here releases the
            // lock earlier.
            actualLockFile.deleteOnExit();
            FileOutputStream fos =
                new FileOutputStream(actualLockFile);
            PrintStream out = new PrintStream(fos);
            out.println(lockContent);
            fos.close();
            out.close();
        } catch (Exception e) {
            // Every failure, including the in-use case, reaches the caller as a plain Exception
            // that keeps only the message.
            throw new Exception(e.getMessage());
        }
    }
}
