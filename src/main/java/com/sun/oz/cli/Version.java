/*
 * Holds the release identity as a lazily built singleton. The private constructor means getVersion
 * is the only way to get one, copying CsmVersion's constants on the first call. getVersionStr
 * joins the parts, and toString returns the same text.
 */
package com.sun.oz.cli;

public class Version {
  private int major;
  private int minor;
  private int micro;
  private String name;
  private String date;
  private static Version inst;

  private Version (String name, int major, int minor, int micro, String date) {
    this.name=name;
    this.major=major;
    this.minor=minor;
    this.micro=micro;
    this.date=date;
  }

  /**
   * Synchronized, so threads that call this first at the same moment still build just one
   * instance.
   */
  public static synchronized Version getVersion() {
    if (inst == null) 
      inst = new Version(CsmVersion.NAME, CsmVersion.MAJOR, CsmVersion.MINOR, CsmVersion.MICRO,
                         CsmVersion.DATE);
    return inst;
  }

  public String getVersionStr() {
    // With the current constants this gives "CSMServices 1.3.8", then two spaces and the date
    // string.
    return name + " " + major + "." + minor + "." + micro + "  " + date;
  }

  public String toString() {
    return getVersionStr();
  }

  public String getName() {
    return name;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getMicro() {
    return micro;
  }

  public String getDate() {
    return date;
  }
  
}
