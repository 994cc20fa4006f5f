// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.lock;

import java.io.Serializable;

/** A lock held on a device: who holds it, for what, and until when. */
public class LockInfo implements Serializable {
    private final String id;
    private final String app;
    private final String description;
    private final String clientIP;
    private final String user;
    private final long expires;

    public LockInfo(String id, String app, String description, String clientIP, String user, long expires) {
        this.id = id;
        this.app = app;
        this.description = description;
        this.clientIP = clientIP;
        this.user = user;
        this.expires = expires;
    }

    public String getApp() { return app; }

    public String getUser() { return user; }

    /** The time, in milliseconds since 1970, when the lock lapses. */
    public long getExpires() { return expires; }
}
