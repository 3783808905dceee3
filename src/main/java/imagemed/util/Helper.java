package imagemed.util;

import imagemed.imsession.IMEnv;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

/**
 * Runs commands, hands tasks to the task daemon and reads properties files.
 */
public class Helper {
    static Syslog logger = new Syslog("Helper", 0, IMEnv.getEnv("LOG_FACILITY"));

    /** The exit code of a command that runCommandEx ran. */
    public static class Result {
        private final int exitCode;

        Result(int exitCode) {
            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }
    }

    /** Runs cmd with exactly the variables in env and waits; one that can't start gives 127. */
    public static Result runCommandEx(String[] cmd, String[] env) {
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        pb.environment().clear();
        for (String e : env) {
            pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
        }
        try {
            return new Result(pb.start().waitFor());
        } catch (IOException | InterruptedException e) {
            return new Result(127);
        }
    }

    /** Appends the line "priority type command" to the task daemon's queue file. */
    public static void startTask(String command, String priority, String type, String queue) {
        try {
            Files.writeString(Paths.get(queue), priority + " " + type + " " + command + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.syslog(3, "Cannot queue task " + command + ": " + e);
        }
    }

    public static Properties loadProperties(String file) throws IOException {
        Properties props = new Properties();
        try (Reader r = new FileReader(file)) {
            props.load(r);
        }
        return props;
    }
}
