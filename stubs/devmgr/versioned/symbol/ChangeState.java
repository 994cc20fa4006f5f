// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The array's configuration generation, which grows with every change of its configuration. */
public class ChangeState implements Serializable {
    private long configGeneration;
    private long lastCriticalMelSeqNumber;

    public long getConfigGeneration() { return configGeneration; }

    public void setConfigGeneration(long configGeneration) { this.configGeneration = configGeneration; }

    public void setLastCriticalMelSeqNumber(long lastCriticalMelSeqNumber) {
        this.lastCriticalMelSeqNumber = lastCriticalMelSeqNumber;
    }
}
