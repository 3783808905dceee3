package imagemed.dotcom;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**
 * The dotcom network of dotcom.cfg: self=&lt;id&gt; names this device, &lt;id&gt;.parent a device's parent.
 */
public class DotcomConfig extends Properties {
    public DotcomConfig(String file) {
        try {
            putAll(Helper.loadProperties(file));
        } catch (IOException e) {
            // no file: no device is known
        }
    }

    public DotcomDevice getSelfDevice() throws IMException {
        String self = getProperty("self");
        if (self == null) throw new IMException("No self device in the dotcom configuration");
        return new DotcomDevice(this, self);
    }

    /** The parent of this device is a consolidation worklist server: &lt;parent&gt;.dbonly=true. */
    public static boolean isParentDbOnly() throws IMException {
        DotcomConfig cfg = IMEnv.getDotcomConfig();
        return "true".equals(cfg.getProperty(cfg.getSelfDevice().getParent() + ".dbonly"));
    }
}
