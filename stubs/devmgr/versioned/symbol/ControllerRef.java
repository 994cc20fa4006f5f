// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** Identifies one object of the array by the bytes of its token. */
public class ControllerRef implements Serializable {
    private final byte[] refToken;

    public ControllerRef(byte[] refToken) {
        this.refToken = refToken;
    }

    public byte[] getRefToken() {
        return refToken;
    }
}
