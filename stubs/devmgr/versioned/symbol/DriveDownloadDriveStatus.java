// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The download state of one drive; 1 is done, 2 names no drive of the array. */
public class DriveDownloadDriveStatus implements Serializable {
    private final DriveRef driveRef;
    private final DriveDownloadStatus status;

    public DriveDownloadDriveStatus(DriveRef driveRef, DriveDownloadStatus status) {
        this.driveRef = driveRef;
        this.status = status;
    }

    public DriveRef getDriveRef() { return driveRef; }

    public DriveDownloadStatus getStatus() { return status; }
}
