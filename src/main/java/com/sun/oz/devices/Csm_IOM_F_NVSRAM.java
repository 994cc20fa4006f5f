package com.sun.oz.devices;

/** This class is used to store information specific to the NVSRAM image of FC IO modules (IOM-F) within CSM series arrays. */
public class Csm_IOM_F_NVSRAM extends HardwareComponent {
}
