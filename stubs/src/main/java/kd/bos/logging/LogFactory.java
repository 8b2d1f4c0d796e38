// Stand-in for the host platform: hands out loggers.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
