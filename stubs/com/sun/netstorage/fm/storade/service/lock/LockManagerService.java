// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.lock;

import com.sun.netstorage.fm.storade.client.SAClient;
import com.sun.netstorage.fm.storade.service.StoradeException;

public class LockManagerService {
    private final SAClient client;

    public LockManagerService(SAClient client) {
        this.client = client;
    }

    /**
     * Takes the lock on id for timeoutMin minutes, or renews it when app and user already hold it.
     * A lock held by another owner is waited for up to waitSec seconds; then false.
     */
    public boolean lock(String id, String app, String desc, String clientIP, String user,
                        int timeoutMin, int waitSec) throws StoradeException {
        return ((Boolean) client.call("lock", id, app, desc, clientIP, user, timeoutMin, waitSec)).booleanValue();
    }

    /** Releases the lock on id when app and user hold it. */
    public void unlock(String id, String app, String user) throws StoradeException {
        client.call("unlock", id, app, user);
    }

    public boolean isLocked(String id) throws StoradeException {
        return ((Boolean) client.call("isLocked", id)).booleanValue();
    }

    /** The lock held on id, or null. */
    public LockInfo getLockInfo(String id) throws StoradeException {
        return (LockInfo) client.call("getLockInfo", id);
    }

    public LockInfo[] getLocks() throws StoradeException {
        return (LockInfo[]) client.call("getLocks");
    }
}
