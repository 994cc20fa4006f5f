/*
 * Groups drive components of one type together with a package path. Members are kept in a Vector
 * in the order they were added, and duplicate or null members are not rejected.
 */
package com.sun.oz.updaters;

import java.util.Enumeration;
import java.util.Vector;

public class SymbolApiDiskDriveSet {

   private String type      = "";
   private String pkg       = "";
   private Vector driveList = null;

   // ctor
   public SymbolApiDiskDriveSet(String type) {
      driveList = new Vector();
      setType(type);
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getType() {
      return type;
   }

   public void setPathToPkg(String pkg) {
      this.pkg = pkg;
   }

   public String getPathToPkg() {
      return pkg;
   }

   public void addMember(SymbolApiDiskDriveHardwareComponent drive) {
      driveList.addElement(drive);
   }

   public Enumeration getMembers() {
      return driveList.elements();
   }

}
