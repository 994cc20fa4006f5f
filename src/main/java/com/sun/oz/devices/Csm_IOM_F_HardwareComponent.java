package com.sun.oz.devices;

import devmgr.versioned.symbol.TrayRef;

/** This class is used to store information specific to IO, environmental, and midplane hardware components within CSM series arrays. */
public class Csm_IOM_F_HardwareComponent extends HardwareComponent {
    //For instance, "06102062" 
	private String version = ""; 
	/**
	 * The reference stays null until setTrayRef is called.
	 */
	private TrayRef trayReference = null;
	/**
	 * Tray and slot IDs stay -1 until set, which marks them as unassigned.
	 */
	private int trayID = -1;
	private int slotID = -1;
	
	/** Create a new component. 
	 *  @param vendor the vendor of the component. 
	 *  @param product the component model.
	 *  @param revision the ID of the component's model specific microcode.
	 *  @param serialNo the component's serial number.
	 *  @param locator the component's physical location locator string.
	 *  @param version the component's software version string.
	 */
	public Csm_IOM_F_HardwareComponent( String vendor, String product, String revision, 
										String serialNo, String locator, String version) {
		
		// Field initializers run after super() returns, so setVersion must come after it. A null
		// version is stored as given.
		super(vendor, product, revision, serialNo, locator);
		setVersion(version);
	}
	
	/** Set the component's software version string. 
	 *  @param version the component's software version string.
	 */
	public void setVersion(String version) { this.version = version; }
	
	/** Get the component's software version string. 
	 *  @return the component's software version string.
	 */
	public String getVersion() { return(version); }
	
	/** Set the component's TrayRef.
	 *  @param trayReference the component's TrayRef.
	 */
	public void setTrayRef( TrayRef trayReference) { this.trayReference = trayReference; }
	
	/** Get the component's TrayRef.
	 *  @return the component's TrayRef.
	 */
	public TrayRef getTrayRef() { return( this.trayReference ); }
	
	public void    setTrayID( int trayID ) {this.trayID = trayID;}
	public int  getTrayID(){return(trayID); }
	
	public void    setSlotID( int slotID ) {this.slotID = slotID;}
	public int  getSlotID(){return(slotID); }
	
	/** Get the string representation of this component. 
	 *  @return the string representation of this component.
	 */
	public String toString() {
		// Tray reference, tray ID and slot ID are left out of this text.
		return(getVendor()+" Product: "+getProduct()+" Revision: "+getRevision()+" s/n: "+getSerialNo()+" Locator: "+getLocator()+" Firmware Version: "+getVersion());
	}
}
