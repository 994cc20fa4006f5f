// Stand-in for the array management API client type of the same name (see README.md, "Stand-ins").
package devmgr.versioned.symbol;

import java.io.Serializable;

/** The array's object graph: its controllers, trays, drives and other components. */
public class ObjectBundle implements Serializable {
    private final Controller[] controller;
    private final Tray[] tray;
    private final Drive[] drive;
    private final ComponentBundle componentBundle;

    public ObjectBundle(Controller[] controller, Tray[] tray, Drive[] drive, ComponentBundle componentBundle) {
        this.controller = controller;
        this.tray = tray;
        this.drive = drive;
        this.componentBundle = componentBundle;
    }

    public Controller[] getController() { return controller; }

    public Tray[] getTray() { return tray; }

    public Drive[] getDrive() { return drive; }

    public ComponentBundle getComponentBundle() { return componentBundle; }
}
