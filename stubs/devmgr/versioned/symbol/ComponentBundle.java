// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The field-replaceable components of the array that are not drives or controllers. */
public class ComponentBundle implements Serializable {
    private final Esm[] esm;

    public ComponentBundle(Esm[] esm) {
        this.esm = esm;
    }

    public Esm[] getEsm() {
        return esm;
    }
}
