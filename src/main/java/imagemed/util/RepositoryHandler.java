package imagemed.util;

import imagemed.imsession.IMEnv;

/**
 * Where the archive keeps a study: DATA is the DataRepository folder of archive.cfg.
 */
public class RepositoryHandler {
    public static final int DATA = 0;

    public static String getLocation(int repository, String studyPath) {
        return IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "DataRepository") + "/" + studyPath;
    }
}
