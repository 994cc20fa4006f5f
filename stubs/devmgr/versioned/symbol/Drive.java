// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** One disk drive of a tray. */
public class Drive implements Serializable {
    private final DriveRef driveRef;
    private final Location physicalLocation;
    private final String productID;
    private final String manufacturer;
    private final String serialNumber;
    private final DriveStatus status;
    private String softwareVersion;

    public Drive(DriveRef driveRef, Location physicalLocation, String productID, String manufacturer,
                 String serialNumber, DriveStatus status, String softwareVersion) {
        this.driveRef = driveRef;
        this.physicalLocation = physicalLocation;
        this.productID = productID;
        this.manufacturer = manufacturer;
        this.serialNumber = serialNumber;
        this.status = status;
        this.softwareVersion = softwareVersion;
    }

    public DriveRef getDriveRef() { return driveRef; }

    public Location getPhysicalLocation() { return physicalLocation; }

    public String getProductID() { return productID; }

    public String getManufacturer() { return manufacturer; }

    public String getSerialNumber() { return serialNumber; }

    /** 1 is optimal. */
    public DriveStatus getStatus() { return status; }

    public String getSoftwareVersion() { return softwareVersion; }

    public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }
}
