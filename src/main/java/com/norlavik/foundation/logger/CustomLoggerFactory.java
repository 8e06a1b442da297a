package com.norlavik.foundation.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Factory to create the custom logger.
 */
public class CustomLoggerFactory {
    /** Creates a custom Logger for the passed name. */
    public static CustomLogger getLogger(String name) {
        // The cast assumes the Log4j API is bound to an implementation whose loggers are
        // ExtendedLogger.
        return new CustomLogger((ExtendedLogger) LogManager.getLogger(name));
    }

    /** Creates a custom Logger for the passed className. */
    public static CustomLogger getLogger(Class<?> className) {
        // Delegates to the name overload, so both forms give loggers with the same name.
        return CustomLoggerFactory.getLogger(className.getName());
    }
}
