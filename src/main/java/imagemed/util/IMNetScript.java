/*
 * Drives one attempt of a task against a peer. run() has the subclass parse the arguments into a
 * fresh Properties, which it passes to every later hook. It then logs the attempt, calls
 * runCommand and, by its result, posts a monitor message and either logs the retry wait or cleans
 * up.
 */
package imagemed.util;

import imagemed.imsession.IMEnv;

import java.util.Arrays;
import java.util.Properties;

/**
 * The base of a task that works with a peer device. run() makes one attempt: a return above 0
 * asks to try again later, 0 or below ends the task.
 */
public abstract class IMNetScript {
    static Syslog logger = new Syslog("IMNetScript", 0, IMEnv.getEnv("LOG_FACILITY"));

    protected abstract boolean parseArguments(String[] args, Properties props);

    protected abstract String getPeer(Properties props);

    protected abstract int runCommand(Properties props, int retry);

    protected void cleanup(Properties props) {
    }

    protected String toPrintString(Properties props) {
        return getClass().getName() + " " + props;
    }

    protected DrWatson getWatsonMessage(Properties props, int retry, int retCode) {
        return null;
    }

    public int getRetrySec(int retry) {
        // Retry 0 waits 10 s and retry 4 waits 50 s; from retry 359 on, the wait stays at 3600 s.
        return Math.min(10 * (retry + 1), 3600);
    }

    public int run(String[] args, int retry) {
        Properties props = new Properties();
        if (!parseArguments(args, props)) {
            logger.syslog(3, "Invalid arguments: " + Arrays.toString(args));
            return -2;
        }
        logger.syslog(6, toPrintString(props) + " [peer: " + getPeer(props) + "] [retry: " + retry + "]");
        int ret = runCommand(props, retry);
        DrWatson msg = ret == 0 ? null : getWatsonMessage(props, retry, ret);
        if (msg != null) msg.run();
        if (ret > 0) {
            logger.syslog(6, "Retry in " + getRetrySec(retry) + " s");
        } else {
            // Only a final result reaches cleanup; a rejected argument list returns -2 before it.
            cleanup(props);
        }
        return ret;
    }
}
