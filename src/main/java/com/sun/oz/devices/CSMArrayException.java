/*
 * Checked exception that only carries a message string and adds no other behavior.
 */
package com.sun.oz.devices;

public class CSMArrayException extends Exception {
	
	public CSMArrayException(String msg) {
		super(msg);
	}
	
}
