// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service;

/** A failure reported by, or on the way to, the storage-management server. */
public class StoradeException extends Exception {
    public StoradeException(String message) {
        super(message);
    }
}
