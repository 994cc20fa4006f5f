package com.sun.oz.devices;

/** This class is used to store information specific to the NVSRAM image of SATA IO modules (IOM-S) within CSM series arrays. */
public class Csm_IOM_S_NVSRAM extends HardwareComponent {
}
