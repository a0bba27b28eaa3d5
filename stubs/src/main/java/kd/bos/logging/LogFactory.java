// Stand-in for the host platform's log factory: logs go to standard error, errors only unless HOST_LOG is set.
package kd.bos.logging;

public final class LogFactory {
    private static final boolean VERBOSE = System.getenv("HOST_LOG") != null;

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            private void print(String level, String msg, Throwable t) {
                if (VERBOSE || t != null && !"INFO".equals(level)) {
                    System.err.println(level + " " + name + ": " + msg);
                }
            }

            public void info(String msg) {
                print("INFO", msg, null);
            }

            // The arguments are dropped, so placeholders in msg stay unfilled, whereas the
            // platform's log fills them from the arguments.
            public void info(String msg, Object... args) {
                print("INFO", msg, null);
            }

            public void error(String msg) {
                print("ERROR", msg, null);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", msg + " " + t, t);
            }

            public void error(Throwable t) {
                print("ERROR", String.valueOf(t), t);
            }

            // The arguments are dropped here as well.
            public void error(String msg, Object... args) {
                print("ERROR", msg, null);
            }

            public void warn(String msg) {
                print("WARN", msg, null);
            }

            public boolean isInfoEnabled() {
                return VERBOSE;
            }
        };
    }
}
