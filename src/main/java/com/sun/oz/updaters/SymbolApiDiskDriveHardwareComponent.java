/*
 * Describes one disk drive as a hardware component. It adds a firmware version and tray and slot
 * strings to the vendor, product, revision, serial number and locator kept by the superclass. All
 * three extra fields default to empty strings; the constructor sets the version, while tray and
 * slot are set only through their setters.
 */
package com.sun.oz.updaters;

import com.sun.oz.devices.HardwareComponent;

public class SymbolApiDiskDriveHardwareComponent extends HardwareComponent {

   private String version = "";
   private String tray    = "";
   private String slot    = "";

   private boolean ignore = false;

   // ctor
   public SymbolApiDiskDriveHardwareComponent(String vendor, 
                                              String product, 
                                              String revision, 
                                              String serialNo, 
                                              String locator, 
                                              String version) {
      super(vendor, product, revision, serialNo, locator);
      setVersion(version);
   }


   // get / set methods
   public void setVersion(String version) {
      this.version = version;
   }

   public String getVersion() {
      return version;
   }

   public void setTray(String tray) {
      this.tray = tray;
   }

   public String getTray() {
      return tray;
   }

   public void setSlot(String slot) {
      this.slot = slot;
   }

   public String getSlot() {
      return slot;
   }


   /**
    * The vendor comes first without a label, and tray and slot are left out.
    */
   public String toString() {
      return (getVendor() + " " +
             "Product: " + getProduct() + " " +
             "Revision: " + getRevision() + " " +
             "s/n: " + getSerialNo() + " " +
             "Locator: " + getLocator() + " " +
             "Firmware Version: " + getVersion());
   }

}
