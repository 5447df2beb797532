/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.logging;

/**
 * Writes to standard error. Each "{}" takes the next argument; a Throwable left over after the
 * placeholders is printed with its stack.
 */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e.getMessage()), e);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while ((at = message.indexOf("{}", from)) >= 0 && used < args.length) {
            text.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        System.err.println(level + " [" + name + "] " + text);
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
