// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The sets of a parallel drive firmware download; a set's position is its set id. */
public class DriveFirmwareDownload implements Serializable {
    private DriveDownloadSet[] downloadSet;

    public DriveDownloadSet[] getDownloadSet() { return downloadSet; }

    public void setDownloadSet(DriveDownloadSet[] downloadSet) { this.downloadSet = downloadSet; }
}
