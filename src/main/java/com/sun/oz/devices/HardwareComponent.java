package com.sun.oz.devices;

import java.io.Serializable;

/** This class is used to store basic information for hardware components within series arrays. */
public class HardwareComponent implements Serializable {
    
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    static final long serialVersionUID = 3526446828258362608L;
    /**
     * The no-arg constructor keeps these "" defaults. The five-argument constructor overwrites
     * them with whatever it is given, including null.
     */
    private String vendor = "";
    private String product = "";
    private String revision = "";
    private String serialNo = "";
    private String locator = "";
    
    
    /** Create a new HardwareComponent. */
    public HardwareComponent(){}
    
    /** Create a new HardwareComponent. This is a convenient constructor
      * that does not take a location parameter.
      * @param vendor the vendor of this disk drive. 
      * @param product the disk drive model specifier.
      * @param revision the version of the disk drive's model microcode.
      * @param serialNo the disk drive's serial number.
     */
    public HardwareComponent( String vendor, String product,
                              String revision, String serialNo ) {
        // The locator defaults to "", so getLocator never returns null on this path.
        this(  vendor, product, revision, serialNo, "" );
    }
    
    /** Create a new HardwareComponent.
      * @param vendor the vendor of this disk drive. 
      * @param product the disk drive model specifier.
      * @param revision the version of the disk drive's model microcode.
      * @param serialNo the disk drive's serial number.
      * @param locator the disk drive's location ID.
     */
    public HardwareComponent( String vendor, String product,
                              String revision, String serialNo,
                              String locator ) {
        // Values are stored as given, with no trimming or null checks.
        this.vendor = vendor;
        this.product = product;
        this.revision = revision;
        this.serialNo = serialNo;
        this.locator = locator;
    }
    /** Set the disk drive's vendor string.
      * @param vendor the disk drive's vendor string.
     */
    public void setVendor( String vendor ) { this.vendor = vendor; }
    
    /** Set the disk drive's product string.
      * @param product the disk drive's product string.
     */
    public void setProduct( String product ) { this.product = product; }
    
    /** Set the disk drive's revision string.
      * @param revision the disk drive's revision string.
     */
    public void setRevision( String revision ) { this.revision = revision; }
    
    /** Set the disk drive's serial number string.
      * @param serialNo the disk drive's serial number string.
     */
    public void setSerialNo( String serialNo ) { this.serialNo = serialNo; }
    
    /** Set the disk drive's locator string.
      * @param locator the disk drive's locator string.
     */
    public void setLocator( String locator ) { this.locator = locator; }
    
    /** Get the disk drive's vendor string. */
    public String getVendor() { return(vendor); }
    
    /** Get the disk drive's product string.
      * @return the disk drive's product string.
     */
    public String getProduct() { return(product); }
    
    /** Get the disk drive's revision string.
      * @return the disk drive's revision string.
     */
    public String getRevision() { return(revision); }
    
    /** Get the disk drive's serial number string.
      * @return the disk drive's serial number string.
     */
    public String getSerialNo() { return(serialNo); }
    
    /** Get the disk drive's locator string.
      * @return the disk drive's locator string.
     */
    public String getLocator() { return( locator ); }
    
    /**This is a convenience procedure that will return the disk drive's
      * Product-revision string (i.e. ST39173W~613.228).
      * @return the disk drive's Product-revision string.
     */
    public String getFullName() { return(product+"~"+revision); }
    
    /** Get the string representation of this disk drive.
      * @return the string representation of this disk drive.
     */
    public String toString() {
        // The locator is left out, so subclasses that want it append it themselves.
        return( vendor+" "+product+" v. "+revision+" s/n: "+serialNo );
    }
}
