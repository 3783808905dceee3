package imagemed.util;

/**
 * Stand-in for the syslog daemon: a message goes to standard error as "facility.level ident: msg".
 */
public class Syslog {
    private final String ident;
    private final String facility;

    /** The option is taken and not used. */
    public Syslog(String ident, int option, String facility) {
        this.ident = ident;
        this.facility = facility;
    }

    public void syslog(int level, String msg) {
        System.err.println(facility + "." + level + " " + ident + ": " + msg);
    }
}
