// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.alarm;

import com.sun.netstorage.fm.storade.client.SAClient;
import com.sun.netstorage.fm.storade.service.StoradeException;

public class AlarmQueryService {
    private final SAClient client;

    public AlarmQueryService(SAClient client) {
        this.client = client;
    }

    /** The counts of the device named "&lt;type&gt;:&lt;key&gt;", for example "6130:arr1". */
    public AlarmCounts getAlarmCounts(String deviceName) throws StoradeException {
        return (AlarmCounts) client.call("getAlarmCounts", deviceName);
    }
}
