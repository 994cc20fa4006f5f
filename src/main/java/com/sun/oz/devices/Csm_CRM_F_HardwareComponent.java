package com.sun.oz.devices;

/** This class is used to store information specific to controller (CRM-F) hardware components within CSM series arrays. */
public class Csm_CRM_F_HardwareComponent extends HardwareComponent {
	//For instance, "06.16.18.03" 
	private String version = ""; 
	
	/** Create a new controller component. 
	 *  @param vendor the vendor of the controller. 
	 *  @param product the controller model.
	 *  @param revision the ID of the controller's model specific microcode.
	 *  @param serialNo the controller's serial number.
	 *  @param locator the controller's physical location locator string.
	 *  @param version the controller's application version string.
	 */
	public Csm_CRM_F_HardwareComponent( String vendor, String product, String revision, 
										String serialNo, String locator, String version) {
		super(vendor, product, revision, serialNo, locator);
		this.version = version;
	}
	
	/** Get the controller's application version string. 
	 *  @return the controller's application version string.
	 */
	public String getVersion() { return(version); }
}
