package imagemed.util;

import imagemed.dotcom.DotcomConfig;
import imagemed.dotcom.DotcomDevice;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * A study's store state, the record .info/storestate.rec in its data folder: top=&lt;device at the
 * top of the study&gt;, staged=&lt;devices, space-separated&gt;.
 */
public class StoreState {
    private final String file;
    private Properties state = new Properties();
    private int mode = 0;

    public StoreState(String studyPath) {
        file = RepositoryHandler.getLocation(RepositoryHandler.DATA, studyPath) + "/.info/storestate.rec";
    }

    public void load() throws IMException {
        try {
            state = Helper.loadProperties(file);
        } catch (IOException e) {
            throw new IMException("Cannot read " + file + ": " + e);
        }
    }

    public String[] getDotcomDevices() {
        String staged = state.getProperty("staged", "").trim();
        return staged.isEmpty() ? null : staged.split("\\s+");
    }

    /** The next device from dev toward the study top; null when there is no top or dev is it. */
    public String getNextToStudyTop(DotcomDevice dev) {
        String top = state.getProperty("top");
        if (top == null || top.equals(dev.id)) return null;
        DotcomConfig cfg = IMEnv.getDotcomConfig();
        for (String c = top; c != null; c = cfg.getProperty(c + ".parent")) {
            if (dev.isChild(c)) return c;
        }
        return dev.getParent();
    }

    /** Mode 1: modify() writes the record back to its file. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Takes --setstaged &lt;host&gt;, which adds host to the staged devices. */
    public void modify(List<String> args) throws IMException {
        if (args.size() != 2 || !"--setstaged".equals(args.get(0))) {
            throw new IMException("Unknown store state command: " + args);
        }
        state.setProperty("staged", (state.getProperty("staged", "") + " " + args.get(1)).trim());
        if (mode != 1) return;
        try (FileWriter w = new FileWriter(file)) {
            state.store(w, null);
        } catch (IOException e) {
            throw new IMException("Cannot write " + file + ": " + e);
        }
    }
}
