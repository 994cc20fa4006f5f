// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The state of a drive firmware download: overall, and drive by drive. */
public class DriveFirmwareStatus implements Serializable {
    private final ReturnCode overallStatus;
    private final DriveDownloadDriveStatus[] driveStatus;

    public DriveFirmwareStatus(ReturnCode overallStatus, DriveDownloadDriveStatus[] driveStatus) {
        this.overallStatus = overallStatus;
        this.driveStatus = driveStatus;
    }

    public ReturnCode getOverallStatus() { return overallStatus; }

    public DriveDownloadDriveStatus[] getDriveStatus() { return driveStatus; }
}
