// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** A firmware chunk for the ESMs of one tray. */
public class ESMFirmwareUpdateDescriptor implements Serializable {
    private TrayRef trayRef;
    private FirmwareUpdateDescriptor firmwareUpdateDescriptor;

    public TrayRef getTrayRef() { return trayRef; }

    public void setTrayRef(TrayRef trayRef) { this.trayRef = trayRef; }

    public FirmwareUpdateDescriptor getFirmwareUpdateDescriptor() { return firmwareUpdateDescriptor; }

    public void setFirmwareUpdateDescriptor(FirmwareUpdateDescriptor firmwareUpdateDescriptor) {
        this.firmwareUpdateDescriptor = firmwareUpdateDescriptor;
    }
}
