// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** One IO module (environmental services module) of a tray. */
public class Esm implements Serializable {
    private final Location physicalLocation;
    private final String productID;
    private final String manufacturer;
    private final String serialNumber;
    private final EsmStatus status;
    private final EsmInterfaceData esmInterfaceData;
    private String softwareVersion;

    public Esm(Location physicalLocation, String productID, String manufacturer, String serialNumber,
               EsmStatus status, EsmInterfaceData esmInterfaceData, String softwareVersion) {
        this.physicalLocation = physicalLocation;
        this.productID = productID;
        this.manufacturer = manufacturer;
        this.serialNumber = serialNumber;
        this.status = status;
        this.esmInterfaceData = esmInterfaceData;
        this.softwareVersion = softwareVersion;
    }

    public Location getPhysicalLocation() { return physicalLocation; }

    public String getProductID() { return productID; }

    public String getManufacturer() { return manufacturer; }

    public String getSerialNumber() { return serialNumber; }

    /** 1 is optimal. */
    public EsmStatus getStatus() { return status; }

    public EsmInterfaceData getEsmInterfaceData() { return esmInterfaceData; }

    public String getSoftwareVersion() { return softwareVersion; }

    public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }
}
