// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

public class Tray implements Serializable {
    private final int trayId;
    private final TrayRef trayRef;

    public Tray(int trayId, TrayRef trayRef) {
        this.trayId = trayId;
        this.trayRef = trayRef;
    }

    public int getTrayId() {
        return trayId;
    }

    public TrayRef getTrayRef() {
        return trayRef;
    }
}
