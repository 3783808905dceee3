package imagemed.imsession;

import imagemed.dotcom.DotcomConfig;
import imagemed.util.Helper;

import java.io.IOException;

/**
 * The archive's environment: process variables, settings files and the dotcom network.
 */
public class IMEnv {
    public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";

    public static String getEnv(String name) {
        return System.getenv(name);
    }

    /** The value of key in a properties file; null when the file or the key is missing. */
    public static String getConfigProperty(String file, String key) {
        try {
            return Helper.loadProperties(file).getProperty(key);
        } catch (IOException e) {
            return null;
        }
    }

    public static DotcomConfig getDotcomConfig() {
        return new DotcomConfig(getEnv("ARCHIVE_VAR") + "/dotcom.cfg");
    }
}
