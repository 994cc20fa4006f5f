// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** A controller that answered a discovery. */
public class AccessibleController implements Serializable {
    private final SAIdentifier saId;
    private final ControllerRef thisController;
    private final int slot;

    public AccessibleController(SAIdentifier saId, ControllerRef thisController, int slot) {
        this.saId = saId;
        this.thisController = thisController;
        this.slot = slot;
    }

    public SAIdentifier getSaId() { return saId; }

    public ControllerRef getThisController() { return thisController; }

    public int getSlot() { return slot; }
}
