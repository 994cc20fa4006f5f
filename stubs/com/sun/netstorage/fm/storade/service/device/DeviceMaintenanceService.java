// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.device;

import com.sun.netstorage.fm.storade.client.SAClient;
import com.sun.netstorage.fm.storade.service.StoradeException;

public class DeviceMaintenanceService {
    private final SAClient client;

    public DeviceMaintenanceService(SAClient client) {
        this.client = client;
    }

    /** The registered devices that match filter. */
    public DeviceProperties[] getDeviceList(DeviceProperties filter) throws StoradeException {
        return (DeviceProperties[]) client.call("getDeviceList", filter);
    }
}
