package com.fenvetra.ee.agent.util.log4j;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.io.File;
import java.io.IOException;

/**
 * Gives the agent's loggers: an AgentLoggerWrapper over a base that writes to a plain log4j
 * Logger. Unless log4j's own configuration (log4j.configuration) gave the root logger an appender,
 * it writes to the console at INFO; the kernel adds the agent's log file.
 */
public class ADLoggerFactory
{
    static final String LAYOUT = "[%t] %d{ISO8601} %5p %c{1} - %m%n";

    static {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout(LAYOUT)));
            root.setLevel(Level.INFO);
        }
    }

    /**
     * Also writes the log to agent.log in logsDirectory, which is created if need be.
     */
    public static void addFileAppender(File logsDirectory) throws IOException {
        logsDirectory.mkdirs();
        Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout(LAYOUT), new File(logsDirectory, "agent.log").getPath()));
    }

    public static IADLogger getLogger(String name) {
        return new AgentLoggerWrapper(new Log4jLogger(Logger.getLogger(name)));
    }

    /**
     * Fills the {} placeholders of format with args in order. A Throwable left over after the
     * placeholders are filled is returned in result[1].
     */
    static Object[] format(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
            sb.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        Throwable throwable = null;
        if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
        }
        return new Object[] {sb.toString(), throwable};
    }

    private static class Log4jLogger implements IADLogger
    {
        private final Logger logger;

        Log4jLogger(Logger logger) {
            this.logger = logger;
        }

        public void debug(String msg) {
            logger.debug(msg);
        }

        public void debug(String msg, Throwable throwable) {
            logger.debug(msg, throwable);
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String msg, Throwable throwable) {
            logger.info(msg, throwable);
        }

        public void warn(String msg) {
            logger.warn(msg);
        }

        public void warn(String msg, Throwable throwable) {
            logger.warn(msg, throwable);
        }

        public void error(String msg) {
            logger.error(msg);
        }

        public void error(String msg, Throwable throwable) {
            logger.error(msg, throwable);
        }

        public void fatal(String msg) {
            logger.fatal(msg);
        }

        public void fatal(String msg, Throwable throwable) {
            logger.fatal(msg, throwable);
        }

        public void trace(String msg) {
            logger.trace(msg);
        }

        public void debugParams(String format, Object... args) {
            if (logger.isDebugEnabled()) {
                Object[] result = format(format, args);
                logger.debug(result[0], (Throwable) result[1]);
            }
        }

        public void traceParams(String format, Object... args) {
            if (logger.isTraceEnabled()) {
                Object[] result = format(format, args);
                logger.trace(result[0], (Throwable) result[1]);
            }
        }

        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }
    }
}
