// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The IO interface an ESM serves; type 2 is Fibre Channel. */
public class EsmInterfaceData implements Serializable {
    private final IoInterfaceType ioInterfaceType;

    public EsmInterfaceData(IoInterfaceType ioInterfaceType) {
        this.ioInterfaceType = ioInterfaceType;
    }

    public IoInterfaceType getIoInterfaceType() {
        return ioInterfaceType;
    }
}
