package imagemed.dotcom;

/**
 * One device of the dotcom network.
 */
public class DotcomDevice {
    private final DotcomConfig cfg;
    public final String id;

    DotcomDevice(DotcomConfig cfg, String id) {
        this.cfg = cfg;
        this.id = id;
    }

    public String getParent() {
        return cfg.getProperty(id + ".parent");
    }

    public boolean isParent(String hostid) {
        return hostid.equals(getParent());
    }

    /** This device is hostid's parent. */
    public boolean isChild(String hostid) {
        return id.equals(cfg.getProperty(hostid + ".parent"));
    }
}
