// Stand-in for the storage-management server and the arrays it manages (see README.md,
// "Stand-ins"). One program, configured by one site file, keeps its state in memory while it
// runs:
// - the server's services (devices, alarms, locks, agents) on loopback at the site's port, which
//   is SAClient's default, for com.sun.netstorage.fm.storade.client.SAClient;
// - each array (standin.SimulatedArray) on its two controller addresses at port 2463, for
//   devmgr.versioned.symbol.SYMbolAPIClientV1.
//
// Usage: java -cp csmsvc.jar standin.StandInServer SITE_FILE
//
// The site file has one entry a line, "kind field=value ..." (a value with spaces in quotes), and
// # comments:
//   port 7654
//   agent 127.0.0.5                      another agent host, besides this host
//   array key= name= ip= alt= password= label= wwn= down= critical= [type=6130] [host=localhost]
//   controller slot= product= manufacturer= serial= app= boot= nvsram= [tray=]
//   tray id=
//   esm tray= slot= product= manufacturer= serial= status= interface= version=
//   drive tray= slot= product= manufacturer= serial= status= version=
// An array line registers a device with those fields (name is what getIP returns, ip and alt the
// controller addresses); the lines after it, up to the next array, describe that array. Its first
// controller answers at ip, its second at alt.
package standin;

import com.sun.netstorage.fm.storade.client.SAClient;
import com.sun.netstorage.fm.storade.service.StoradeException;
import com.sun.netstorage.fm.storade.service.agent.AgentSummary;
import com.sun.netstorage.fm.storade.service.alarm.AlarmCounts;
import com.sun.netstorage.fm.storade.service.device.DeviceProperties;
import com.sun.netstorage.fm.storade.service.lock.LockInfo;

import devmgr.versioned.jrpc.RPCError;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S+))");

    private int port = SAClient.DEFAULT_PORT;
    private final List<AgentSummary> agents = new ArrayList<AgentSummary>();
    private final List<DeviceProperties> devices = new ArrayList<DeviceProperties>();
    private final Map<String, AlarmCounts> alarms = new HashMap<String, AlarmCounts>();
    private final Map<String, LockInfo> locks = new HashMap<String, LockInfo>();

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java -cp csmsvc.jar standin.StandInServer SITE_FILE");
            System.exit(1);
        }
        try {
            new StandInServer().start(Files.readAllLines(Paths.get(args[0])));
        } catch (Exception e) {
            // ends the controllers already listening too
            System.err.println("Stand-in server failed: " + e);
            System.exit(1);
        }
    }

    private void start(List<String> site) throws IOException {
        agents.add(new AgentSummary(InetAddress.getLocalHost()));
        SimulatedArray array = null;
        String[] addresses = null;
        for (String line : site) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String kind = line.split("\\s+")[0];
            Map<String, String> fields = new LinkedHashMap<String, String>();
            Matcher m = FIELD.matcher(line);
            while (m.find()) {
                fields.put(m.group(1), (m.group(2) != null) ? m.group(2) : m.group(3));
            }
            switch (kind) {
            case "port":
                port = Integer.parseInt(line.split("\\s+")[1]);
                break;
            case "agent":
                agents.add(new AgentSummary(InetAddress.getByName(line.split("\\s+")[1])));
                break;
            case "array":
                if (array != null) {
                    serveArray(array, addresses);
                }
                fields.putIfAbsent("type", "6130");
                fields.putIfAbsent("host", "localhost");
                devices.add(new DeviceProperties(fields));
                alarms.put(fields.get("type") + ":" + fields.get("key"), new AlarmCounts(
                    Integer.parseInt(fields.get("down")), Integer.parseInt(fields.get("critical"))));
                array = new SimulatedArray(fields);
                addresses = new String[] { fields.get("ip"), fields.get("alt") };
                break;
            case "controller":
                array.addController(fields);
                break;
            case "tray":
                array.addTray(fields);
                break;
            case "esm":
                array.addEsm(fields);
                break;
            case "drive":
                array.addDrive(fields);
                break;
            default:
                throw new IllegalArgumentException("unknown site entry: " + line);
            }
        }
        if (array != null) {
            serveArray(array, addresses);
        }
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in server listening on " + server.getLocalSocketAddress()
            + " with " + devices.size() + " arrays");
        accept(server, -1, null);
    }

    /** Answers on each controller address of array at port 2463. */
    private void serveArray(SimulatedArray array, String[] addresses) throws IOException {
        for (int i = 0; i < addresses.length; i++) {
            ServerSocket controller = new ServerSocket(2463, 50, InetAddress.getByName(addresses[i]));
            int index = i;
            new Thread(() -> accept(controller, index, array)).start();
        }
    }

    /** Serves each connection in a thread of its own: a controller when array is set, else the server. */
    private void accept(ServerSocket listener, int controllerIndex, SimulatedArray array) {
        while (true) {
            try {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket, controllerIndex, array)).start();
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    private void serve(Socket socket, int controllerIndex, SimulatedArray array) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            do {
                Object[] request = (Object[]) in.readObject();
                Object result;
                if (array == null) {
                    try {
                        result = serverCall(request);
                    } catch (Exception e) {
                        result = (e instanceof StoradeException) ? e : new StoradeException(e.toString());
                    }
                    out.writeObject(result);
                } else {
                    synchronized (array) {
                        try {
                            result = array.call(controllerIndex, (String) request[0], request[1], (String) request[2]);
                        } catch (Exception e) {
                            result = (e instanceof RPCError) ? e : new RPCError(e.toString());
                        }
                        // written while the array is held, so no other call changes it meanwhile
                        out.writeObject(result);
                        out.reset();
                    }
                }
                out.flush();
            } while (array != null);
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    private Object serverCall(Object[] request) throws Exception {
        switch ((String) request[0]) {
        case "ping":
            return Boolean.TRUE;
        case "getAgentList":
            return agents.toArray(new AgentSummary[0]);
        case "getDeviceList":
            List<DeviceProperties> matching = new ArrayList<DeviceProperties>();
            for (DeviceProperties device : devices) {
                if (device.matches((DeviceProperties) request[1])) {
                    matching.add(device);
                }
            }
            return matching.toArray(new DeviceProperties[0]);
        case "getAlarmCounts":
            AlarmCounts counts = alarms.get((String) request[1]);
            if (counts == null) {
                throw new StoradeException("no device named " + request[1]);
            }
            return counts;
        case "lock":
            return lock((String) request[1], (String) request[2], (String) request[3], (String) request[4],
                (String) request[5], (Integer) request[6], (Integer) request[7]);
        case "unlock":
            unlock((String) request[1], (String) request[2], (String) request[3]);
            return Boolean.TRUE;
        case "isLocked":
            return heldLock((String) request[1]) != null;
        case "getLockInfo":
            return heldLock((String) request[1]);
        case "getLocks":
            synchronized (this) {
                locks.keySet().removeIf(id -> heldLock(id) == null);
                return locks.values().toArray(new LockInfo[0]);
            }
        default:
            throw new StoradeException("unknown operation " + request[0]);
        }
    }

    /** The lock on id, or null when there is none or it has lapsed. */
    private synchronized LockInfo heldLock(String id) {
        LockInfo held = locks.get(id);
        return (held == null || held.getExpires() <= System.currentTimeMillis()) ? null : held;
    }

    /** Grants a free lock, or renews one app and user hold; else waits up to waitSec for it. */
    private synchronized boolean lock(String id, String app, String desc, String clientIP, String user,
                                      int timeoutMin, int waitSec) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitSec * 1000L;
        while (true) {
            LockInfo held = heldLock(id);
            long now = System.currentTimeMillis();
            if (held == null || (held.getApp().equals(app) && held.getUser().equals(user))) {
                locks.put(id, new LockInfo(id, app, desc, clientIP, user, now + timeoutMin * 60000L));
                return true;
            }
            if (now >= deadline) {
                return false;
            }
            wait(Math.max(1, Math.min(deadline, held.getExpires()) - now));
        }
    }

    private synchronized void unlock(String id, String app, String user) {
        LockInfo held = heldLock(id);
        if (held != null && held.getApp().equals(app) && held.getUser().equals(user)) {
            locks.remove(id);
            notifyAll();
        }
    }
}
