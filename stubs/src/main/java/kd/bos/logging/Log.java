// Stand-in for the host platform's log.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void error(String msg, Object... args);

    void warn(String msg);

    boolean isInfoEnabled();
}
