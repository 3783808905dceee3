package imagemed.util;

/**
 * Parses command line options by the rules of getopt(3): a letter followed by ':' in the option
 * string takes an argument. An unknown letter or a missing argument gives "?" and counts as an error.
 */
public class GetOpt {
    private final String[] args;
    private final String options;
    private int ind = 0;
    private int pos = 1;
    private String argument;
    private int errors = 0;

    public GetOpt(String[] args, String options) {
        this.args = args;
        this.options = options;
    }

    /** The next option letter, or null after the last option. */
    public String getNextOption() {
        argument = null;
        if (pos == 1) {
            if (ind >= args.length || args[ind].length() < 2 || args[ind].charAt(0) != '-') return null;
            if ("--".equals(args[ind])) {
                ind++;
                return null;
            }
        }
        String word = args[ind];
        char c = word.charAt(pos++);
        int i = c == ':' ? -1 : options.indexOf(c);
        String opt = String.valueOf(c);
        if (i < 0) {
            errors++;
            opt = "?";
        } else if (i + 1 < options.length() && options.charAt(i + 1) == ':') {
            if (pos < word.length()) {
                argument = word.substring(pos);
            } else if (ind + 1 < args.length) {
                argument = args[++ind];
            } else {
                errors++;
                opt = "?";
            }
            pos = word.length();
        }
        if (pos >= word.length()) {
            ind++;
            pos = 1;
        }
        return opt;
    }

    public String getArgument() {
        return argument;
    }

    public int getError() {
        return errors;
    }
}
