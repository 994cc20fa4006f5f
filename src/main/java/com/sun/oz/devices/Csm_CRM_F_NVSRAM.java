package com.sun.oz.devices;

/** This class is used to store information specific to the controller (CRM-F) NVSRAM image within CSM series arrays. */
public class Csm_CRM_F_NVSRAM extends HardwareComponent {
	//For instance, "N2882-616843-503" 
	private String version = ""; 
	
	/** Create a new NVSRAM component. 
	 *  @param vendor the vendor of the controller. 
	 *  @param product the component name.
	 *  @param revision the NVSRAM version the array reports.
	 *  @param serialNo the controller's serial number.
	 *  @param locator the controller's physical location locator string.
	 *  @param version the NVSRAM version string.
	 */
	public Csm_CRM_F_NVSRAM( String vendor, String product, String revision, 
								String serialNo, String locator, String version) {
		super(vendor, product, revision, serialNo, locator);
		this.version = version;
	}
	
	/** Get the NVSRAM version string. 
	 *  @return the NVSRAM version string.
	 */
	public String getVersion() { return(version); }
}
