// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
// It talks to the simulated array of standin.StandInServer over a socket: each call sends
// { procedure name, argument, password of the auth generator } as serialized objects and reads
// back the result, or the RPCError the array raised.
package devmgr.versioned.symbol;

import devmgr.versioned.jrpc.RPCError;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SYMbolAPIClientV1 {
    private final InetAddress address;
    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;
    private SYMbolAuthGenerator authGenerator;

    /** Connects to the controller at address; an IOException when none listens there. */
    public SYMbolAPIClientV1(InetAddress address, int port, boolean keepAlive) throws IOException {
        this.address = address;
        socket = new Socket(address, port);
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(keepAlive);
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
    }

    public void close() throws IOException {
        socket.close();
    }

    /** The controller address this client was opened on. */
    public InetAddress getLocalAddress() {
        return address;
    }

    /** Seconds to wait for the answer to each later call. */
    public void setTimeout(int seconds) throws IOException {
        socket.setSoTimeout(seconds * 1000);
    }

    public void setAuthGenerator(SYMbolAuthGenerator authGenerator) {
        this.authGenerator = authGenerator;
    }

    private Object call(String procedure, Object argument) throws RPCError, IOException {
        String password = (authGenerator == null) ? null : authGenerator.getPassword();
        out.writeObject(new Object[] { procedure, argument, password });
        out.flush();
        out.reset();
        Object result;
        try {
            result = in.readObject();
        } catch (ClassNotFoundException e) {
            throw new RPCError(e.getMessage());
        }
        if (result instanceof RPCError) {
            throw (RPCError) result;
        }
        return result;
    }

    public DiscoveryResponse discoverControllers() throws RPCError, IOException {
        return (DiscoveryResponse) call("discoverControllers", null);
    }

    public ReturnCode bindToController(ControllerDescriptor descriptor) throws RPCError, IOException {
        return (ReturnCode) call("bindToController", descriptor);
    }

    public ObjectBundle getObjectGraph() throws RPCError, IOException {
        return (ObjectBundle) call("getObjectGraph", null);
    }

    public SAData getSAData() throws RPCError, IOException {
        return (SAData) call("getSAData", null);
    }

    public ChangeState getChangeState(ChangeQueryDescriptor query) throws RPCError, IOException {
        return (ChangeState) call("getChangeState", query);
    }

    public ReturnCode loadControllerFirmware(FirmwareUpdateDescriptor chunk) throws RPCError, IOException {
        return (ReturnCode) call("loadControllerFirmware", chunk);
    }

    public ReturnCode activateStagedControllerFirmware() throws RPCError, IOException {
        return (ReturnCode) call("activateStagedControllerFirmware", null);
    }

    public ReturnCode loadControllerNVSRAM(FirmwareUpdateDescriptor chunk) throws RPCError, IOException {
        return (ReturnCode) call("loadControllerNVSRAM", chunk);
    }

    public ReturnCode loadESMFirmware(ESMFirmwareUpdateDescriptor chunk) throws RPCError, IOException {
        return (ReturnCode) call("loadESMFirmware", chunk);
    }

    public DriveFirmwareStatus startDriveFirmwareDownload(DriveFirmwareDownload download) throws RPCError, IOException {
        return (DriveFirmwareStatus) call("startDriveFirmwareDownload", download);
    }

    public ReturnCode sendDriveFirmware(DriveFirmwareChunkDescriptor chunk) throws RPCError, IOException {
        return (ReturnCode) call("sendDriveFirmware", chunk);
    }

    public ReturnCode updateDriveFirmware() throws RPCError, IOException {
        return (ReturnCode) call("updateDriveFirmware", null);
    }

    public DriveFirmwareStatus getDriveFirmwareDownloadProgress() throws RPCError, IOException {
        return (DriveFirmwareStatus) call("getDriveFirmwareDownloadProgress", null);
    }
}
