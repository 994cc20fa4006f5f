// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

/** The time, in seconds, that a client waits for the answer to a procedure. */
public class ProcedureTimeout {
    /** Every procedure gets the same time; the simulated array answers at once. */
    public int getProcTimeout(int procedureNumber) {
        return 120;
    }
}
