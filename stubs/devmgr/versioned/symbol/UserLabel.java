// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** A label given to the array by its user. */
public class UserLabel implements Serializable {
    private final byte[] value;

    public UserLabel(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
