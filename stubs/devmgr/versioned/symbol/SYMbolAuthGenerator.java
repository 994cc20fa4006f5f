// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.net.InetAddress;

/** Carries the array password with every call a client makes after setAuthGenerator. */
public class SYMbolAuthGenerator {
    private final InetAddress address;
    private final SAIdentifier saId;
    private long configGeneration;
    private String password;

    public SYMbolAuthGenerator(InetAddress address, SAIdentifier saId) {
        this.address = address;
        this.saId = saId;
    }

    public void setConfigGeneration(long configGeneration) { this.configGeneration = configGeneration; }

    public void setPassword(String password) { this.password = password; }

    public String getPassword() { return password; }
}
