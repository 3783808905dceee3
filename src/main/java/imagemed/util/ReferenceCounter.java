package imagemed.util;

import imagemed.imsession.IMEnv;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;

/**
 * References keep a study folder or an object file from being purged while any remain. Those of
 * one (type, path) are kept in $ARCHIVE_VAR/refs/&lt;type&gt;/&lt;path&gt;.ref, one name=count a line.
 */
public class ReferenceCounter {
    static Syslog logger = new Syslog("ReferenceCounter", 0, IMEnv.getEnv("LOG_FACILITY"));

    public static void addReference(String type, String path, String name) {
        change(type, path, name, 1, false);
    }

    public static void removeReference(String type, String path, String name) {
        change(type, path, name, -1, false);
    }

    /** Sets the reference to 1 when it isn't there yet. */
    public static void createReference(String type, String path, String name) {
        change(type, path, name, 1, true);
    }

    private static void change(String type, String path, String name, int delta, boolean create) {
        File f = new File(IMEnv.getEnv("ARCHIVE_VAR") + "/refs/" + type + "/" + path + ".ref");
        try {
            Properties refs = f.exists() ? Helper.loadProperties(f.getPath()) : new Properties();
            if (create && refs.containsKey(name)) return;
            int count = Integer.parseInt(refs.getProperty(name, "0")) + delta;
            refs.remove(name);
            if (count > 0) refs.setProperty(name, String.valueOf(count));
            if (refs.isEmpty()) {
                f.delete();
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (String n : new TreeSet<String>(refs.stringPropertyNames())) {
                sb.append(n + "=" + refs.getProperty(n) + "\n");
            }
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), sb);
        } catch (IOException e) {
            logger.syslog(3, "Cannot update " + f + ": " + e);
        }
    }
}
