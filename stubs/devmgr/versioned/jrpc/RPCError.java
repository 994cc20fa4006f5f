// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.jrpc;

/** An error reported by the array for a remote procedure call. */
public class RPCError extends Exception {
    public RPCError(String message) {
        super(message);
    }
}
