// Stand-in of the platform's log: writes to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void info(String message, Throwable error) {
        write("INFO", message, error);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    private void write(String level, String message, Throwable error) {
        System.err.println(level + " " + name + " - " + message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
