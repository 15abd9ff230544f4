/* Stand-in for the form platform: a logger, handed on to java.util.logging. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    void error(String format, Object... args);
}
