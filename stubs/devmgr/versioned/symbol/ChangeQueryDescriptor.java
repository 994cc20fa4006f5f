// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** Asks for the array's change state, given the last one the client knows. */
public class ChangeQueryDescriptor implements Serializable {
    private final ChangeState lastKnown = new ChangeState();
    private int maxWait;

    public ChangeState getLastKnown() { return lastKnown; }

    public void setMaxWait(int maxWait) { this.maxWait = maxWait; }
}
