// Stand-in for the storage-management server client type of the same name (see README.md, "Stand-ins").
// It talks to standin.StandInServer: each call opens a socket to the server of its URL and sends
// { operation, arguments... } as serialized objects, and reads back the result, or the
// StoradeException the server raised.
package com.sun.netstorage.fm.storade.client;

import com.sun.netstorage.fm.storade.service.StoradeException;
import com.sun.netstorage.fm.storade.service.agent.AgentConfigService;
import com.sun.netstorage.fm.storade.service.alarm.AlarmQueryService;
import com.sun.netstorage.fm.storade.service.device.DeviceMaintenanceService;
import com.sun.netstorage.fm.storade.service.lock.LockManagerService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

public class SAClient {
    /** The port the server listens on. */
    public static final int DEFAULT_PORT = 7654;

    private final URL url;

    /** The server on this host. */
    public SAClient() throws StoradeException {
        this(urlOf("localhost"));
    }

    public SAClient(URL url) throws StoradeException {
        this.url = url;
    }

    /** The stand-in asks for no sign-in, so user and password are not used. */
    public SAClient(URL url, String user, String password) throws StoradeException {
        this(url);
    }

    private static URL urlOf(String host) {
        try {
            return new URL("http", host, DEFAULT_PORT, "/");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** The server's URL when a server answers at address, else null. */
    public static URL discoverURL(InetAddress address) {
        URL candidate = urlOf(address.getHostAddress());
        try {
            new SAClient(candidate).call("ping");
            return candidate;
        } catch (StoradeException e) {
            return null;
        }
    }

    public URL getURL() {
        return url;
    }

    public DeviceMaintenanceService getDeviceMaintenanceService() {
        return new DeviceMaintenanceService(this);
    }

    public LockManagerService getLockManagerService() {
        return new LockManagerService(this);
    }

    public AlarmQueryService getAlarmQueryService() {
        return new AlarmQueryService(this);
    }

    public AgentConfigService getAgentConfigService() {
        return new AgentConfigService(this);
    }

    /** Runs one operation on the server; the services call this. */
    public Object call(String operation, Object... arguments) throws StoradeException {
        Object[] request = new Object[arguments.length + 1];
        request[0] = operation;
        System.arraycopy(arguments, 0, request, 1, arguments.length);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 5000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            Object result = new ObjectInputStream(socket.getInputStream()).readObject();
            if (result instanceof StoradeException) {
                throw (StoradeException) result;
            }
            return result;
        } catch (IOException | ClassNotFoundException e) {
            throw new StoradeException("cannot reach the server at " + url + ": " + e.getMessage());
        }
    }
}
