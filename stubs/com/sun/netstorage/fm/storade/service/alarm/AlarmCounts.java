// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.alarm;

import java.io.Serializable;

/** How many open alarms of each severity a device has. */
public class AlarmCounts implements Serializable {
    private final int down;
    private final int critical;

    public AlarmCounts(int down, int critical) {
        this.down = down;
        this.critical = critical;
    }

    public int getDown() {
        return down;
    }

    public int getCritical() {
        return critical;
    }
}
