// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The controllers found by SYMbolAPIClientV1.discoverControllers. */
public class DiscoveryResponse implements Serializable {
    private final AccessibleController[] controllers;

    public DiscoveryResponse(AccessibleController[] controllers) {
        this.controllers = controllers;
    }

    public AccessibleController[] getControllers() {
        return controllers;
    }
}
