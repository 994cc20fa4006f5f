/*
 * Checked exception that only carries a message string and adds no other behavior.
 */
package com.sun.oz.devices;

public class CSMArrayDisconnectException extends Exception {
	public CSMArrayDisconnectException(String msg) {
		super(msg);
	}
}
