package com.sun.oz.devices;

/** This class is used to store information specific to disk drive hardware components within CSM series arrays. */
public class CsmDiskDriveHardwareComponent extends HardwareComponent {
	
	/**
	 * Defaults are empty strings, so getters return "" rather than null until set.
	 */
	private String version = ""; 
	private String tray = "";
	private String slot = "";
	private boolean ignore = false;
	
	/** Create a new disk drive component. 
	 *  @param vendor the vendor of the disk drive. 
	 *  @param product the disk drive model.
	 *  @param revision the ID of the disk drive's model specific microcode.
	 *  @param serialNo the disk drive's serial number.
	 *  @param locator the disk drive's physical location locator string.
	 *  @param version the disk drive's software version string.
	 */
	public CsmDiskDriveHardwareComponent( String vendor, String product, String revision, 
											String serialNo, String locator, String version) {
		
		// Field initializers run after super() returns, so setVersion must come after it. A null
		// version is stored as given.
		super(vendor, product, revision, serialNo, locator);
		setVersion(version);
	}
	
	/** Set the disk drive's software version string. 
	 *  @param version the disk drive's software version string.
	 */
	public void setVersion(String version) { this.version = version; }
	
	/** Get the disk drive's software version string. 
	 *  @return the disk drive's software version string.
	 */
	public String getVersion() { return(version); }
	
	/** Set the disk drive's physical tray location. 
	 *  @param tray the disk drive's physical tray location.
	 */
	public void setTray( String tray) { this.tray = tray; }
	
	/** Get the disk drive's physical tray location. 
	 *  @return the disk drive's physical tray location.
	 */
	public String getTray() { return( this.tray ); }
	
	/** Set the disk drive's physical slot location. 
	 *  @param slot the disk drive's physical slot location.
	 */
	public void setSlot( String slot) { this.slot = slot; }
	
	/** Get the disk drive's physical slot location. 
	 *  @return the disk drive's physical slot location.
	 */
	public String getSlot() { return( this.slot ); }
	
	/** Get the string representation of this disk drive. 
	 *  @return the string representation of this disk drive.
	 */
	public String toString() {
	  // Tray and slot are not part of this text, so two drives that differ only in location print
	  // the same.
	  return(getVendor()+" Product: "+getProduct()+" Revision: "+getRevision()+" s/n: "+getSerialNo()+" Locator: "+getLocator()+" Firmware Version: "+getVersion());
	}
}
