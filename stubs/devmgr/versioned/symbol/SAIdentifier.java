// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** Identifies a storage array by its world wide name. */
public class SAIdentifier implements Serializable {
    private final byte[] worldWideName;

    public SAIdentifier(byte[] worldWideName) {
        this.worldWideName = worldWideName;
    }

    public byte[] getWorldWideName() {
        return worldWideName;
    }
}
