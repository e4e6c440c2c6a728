// Stand-in for Mojang's logging utilities: an SLF4J logger named after the caller, printed to standard output.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    static {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private LogUtils() {
    }

    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
