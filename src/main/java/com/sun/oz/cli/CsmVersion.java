/*
 * Version copies these values once into its single instance and formats them as name, dotted
 * number and date.
 */
package com.sun.oz.cli;

/**
 * Release identity constants, which Version.getVersion reports.
 */
public class CsmVersion {
  public static final String NAME = "CSMServices";
  public static final int MAJOR = 1;
  public static final int MINOR = 3;
  public static final int MICRO = 8;
  public static final String DATE = "Mon Sep 19 20:55:14 MDT 2005";
}
