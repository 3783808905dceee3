package imagemed.util;

import imagemed.imsession.IMEnv;

/**
 * A message for the monitor; run() posts its id and text to the log.
 */
public class DrWatson {
    static Syslog logger = new Syslog("DrWatson", 0, IMEnv.getEnv("LOG_FACILITY"));
    private final String text;

    /** The two ints are taken as given and not used here. */
    public DrWatson(String id, int p1, int p2, String text) {
        this.text = id + " " + text;
    }

    public void run() {
        logger.syslog(3, text);
    }
}
