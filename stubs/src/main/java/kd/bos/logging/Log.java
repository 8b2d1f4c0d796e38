// Stand-in for the host platform: a logger that prints to System.err.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        print("INFO", message, null);
    }

    /** The message with its %s placeholders filled in. */
    public void info(String format, Object... args) {
        print("INFO", String.format(format, args), null);
    }

    public void error(String message) {
        print("ERROR", message, null);
    }

    public void error(String message, Throwable error) {
        print("ERROR", message, error);
    }

    private void print(String level, String message, Throwable error) {
        System.err.println(level + " " + name + " - " + message + (error == null ? "" : ": " + error));
    }
}
