/*
 * Checked exception that only carries a message string and adds no other behavior.
 */
package com.sun.oz.devices;

public class CSMArrayConnectionException extends Exception {
	public CSMArrayConnectionException(String msg) {
		super(msg);
	}
}
