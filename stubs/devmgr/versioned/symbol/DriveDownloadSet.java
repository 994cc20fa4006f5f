// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The drives that take one firmware package, and the size of that package. */
public class DriveDownloadSet implements Serializable {
    private DriveRef[] driveList;
    private int fileSize;

    public DriveRef[] getDriveList() { return driveList; }

    public void setDriveList(DriveRef[] driveList) { this.driveList = driveList; }

    public int getFileSize() { return fileSize; }

    public void setFileSize(int fileSize) { this.fileSize = fileSize; }
}
