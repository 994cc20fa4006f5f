// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** One controller of the array, as its object graph shows it. */
public class Controller implements Serializable {
    private final ControllerRef controllerRef;
    private final Location physicalLocation;
    private final String productID;
    private final String manufacturer;
    private final String serialNumber;
    private String appVersion;

    public Controller(ControllerRef controllerRef, Location physicalLocation, String productID,
                      String manufacturer, String serialNumber, String appVersion) {
        this.controllerRef = controllerRef;
        this.physicalLocation = physicalLocation;
        this.productID = productID;
        this.manufacturer = manufacturer;
        this.serialNumber = serialNumber;
        this.appVersion = appVersion;
    }

    public ControllerRef getControllerRef() { return controllerRef; }

    public Location getPhysicalLocation() { return physicalLocation; }

    public String getProductID() { return productID; }

    public String getManufacturer() { return manufacturer; }

    public String getSerialNumber() { return serialNumber; }

    /** The application (firmware) version as text, for example "06.16.18.03". */
    public String getAppVersion() { return appVersion; }

    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
}
