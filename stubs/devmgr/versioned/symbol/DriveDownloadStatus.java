// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

public class DriveDownloadStatus implements Serializable {
    private final int value;

    public DriveDownloadStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
