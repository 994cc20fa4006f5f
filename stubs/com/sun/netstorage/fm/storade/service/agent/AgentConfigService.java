// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
package com.sun.netstorage.fm.storade.service.agent;

import com.sun.netstorage.fm.storade.client.SAClient;
import com.sun.netstorage.fm.storade.service.StoradeException;

public class AgentConfigService {
    private final SAClient client;

    public AgentConfigService(SAClient client) {
        this.client = client;
    }

    /** The server's own host first, then the agents its site file adds. */
    public AgentSummary[] getAgentList() throws StoradeException {
        return (AgentSummary[]) client.call("getAgentList");
    }
}
