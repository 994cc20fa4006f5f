// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** Names the controller that a client binds to. */
public class ControllerDescriptor implements Serializable {
    private SAIdentifier saId;
    private ControllerRef controllerRef;

    public void setSaId(SAIdentifier saId) { this.saId = saId; }

    public SAIdentifier getSaId() { return saId; }

    public void setControllerRef(ControllerRef controllerRef) { this.controllerRef = controllerRef; }

    public ControllerRef getControllerRef() { return controllerRef; }
}
