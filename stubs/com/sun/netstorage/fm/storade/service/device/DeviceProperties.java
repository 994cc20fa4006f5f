// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.device;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a registered device, by name: key, type, host (its agent), name (getIP), ip
 * (getIPNumber), alt (getAlternateIPNumber), password, active. Used as a filter, it holds only the
 * properties a device must match.
 */
public class DeviceProperties implements Serializable {
    private final Map<String, String> properties = new TreeMap<String, String>();

    public DeviceProperties() {
    }

    public DeviceProperties(Map<String, String> properties) {
        this.properties.putAll(properties);
    }

    public void setType(String type) { properties.put("type", type); }

    public void setHost(String host) { properties.put("host", host); }

    public void setActive(boolean active) { properties.put("active", String.valueOf(active)); }

    public String getKey() { return properties.get("key"); }

    /** The host name of the array. */
    public String getIP() { return properties.get("name"); }

    public String getIPNumber() { return properties.get("ip"); }

    public String getAlternateIPNumber() { return properties.get("alt"); }

    public String getPassword() { return properties.get("password"); }

    /** True when this device has every property that filter sets, with the same value. */
    public boolean matches(DeviceProperties filter) {
        return properties.entrySet().containsAll(filter.properties.entrySet());
    }

    public String toString() {
        return properties.toString();
    }
}
