// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The storage array data that one controller reports. */
public class SAData implements Serializable {
    private final SAIdentifier saId;
    private final UserLabel storageArrayLabel;
    private final String fwPrefix;
    private final byte[] bootVersion;
    private byte[] appVersion;
    private String nvsramVersion;
    private long bootTime;

    public SAData(SAIdentifier saId, UserLabel storageArrayLabel, String fwPrefix, byte[] bootVersion,
                  byte[] appVersion, String nvsramVersion, long bootTime) {
        this.saId = saId;
        this.storageArrayLabel = storageArrayLabel;
        this.fwPrefix = fwPrefix;
        this.bootVersion = bootVersion;
        this.appVersion = appVersion;
        this.nvsramVersion = nvsramVersion;
        this.bootTime = bootTime;
    }

    public SAIdentifier getSaId() { return saId; }

    public UserLabel getStorageArrayLabel() { return storageArrayLabel; }

    public String getFwPrefix() { return fwPrefix; }

    public byte[] getBootVersion() { return bootVersion; }

    /** The application version, one byte a field: {6,16,18,3} is "06.16.18.03". */
    public byte[] getAppVersion() { return appVersion; }

    public void setAppVersion(byte[] appVersion) { this.appVersion = appVersion; }

    /** The firmware running, which is the application. */
    public byte[] getFwVersion() { return appVersion; }

    public String getNvsramVersion() { return nvsramVersion; }

    public void setNvsramVersion(String nvsramVersion) { this.nvsramVersion = nvsramVersion; }

    public long getBootTime() { return bootTime; }

    public void setBootTime(long bootTime) { this.bootTime = bootTime; }
}
