/* Stand-in for the form platform: hands out loggers over java.util.logging. */
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Info is logged at FINE, which the default threshold hides; the platform logs it
                // at info level.
                logger.fine(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.fine(() -> String.format(format.replace("{}", "%s"), args));
            }

            @Override
            public void error(String message) {
                logger.warning(message);
            }

            @Override
            public void error(Throwable e) {
                logger.warning(String.valueOf(e));
            }

            @Override
            public void error(String message, Throwable e) {
                logger.warning(message + " " + e);
            }

            @Override
            public void error(String format, Object... args) {
                logger.warning(String.format(format.replace("{}", "%s"), args));
            }
        };
    }
}
