// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** Where a component sits: its tray and its slot in that tray. */
public class Location implements Serializable {
    private final TrayRef trayRef;
    private final int slot;

    public Location(TrayRef trayRef, int slot) {
        this.trayRef = trayRef;
        this.slot = slot;
    }

    public TrayRef getTrayRef() {
        return trayRef;
    }

    public int getSlot() {
        return slot;
    }
}
