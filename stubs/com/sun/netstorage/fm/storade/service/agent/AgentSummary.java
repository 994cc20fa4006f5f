// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.agent;

import java.io.Serializable;
import java.net.InetAddress;

/** An agent host registered with the server. */
public class AgentSummary implements Serializable {
    private final InetAddress inetAddress;

    public AgentSummary(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
