/*
 * Reads and changes Log4j logger levels at runtime for a package name, working on the current
 * LoggerContext's configuration. Levels arrive as Spring Boot LogLevel names and map through a
 * fixed table to Log4j levels. setLogLevel looks up the effective config, adds a dedicated one
 * when the package only inherits, sets the level and pushes it to running loggers;
 * getCurrentLogLevel maps the effective level back.
 */
package com.norlavik.foundation.logger;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.boot.logging.LogLevel;
import org.springframework.stereotype.Component;

@Component
public class LoggerServiceUtil {

	/**
	 * The table is one-to-one, so getCurrentLogLevel can invert it by scanning.
	 */
	private static final Map<LogLevel, Level> LOG_LEVELS = Map.of(LogLevel.TRACE, Level.TRACE, LogLevel.DEBUG,
			Level.DEBUG, LogLevel.INFO, Level.INFO, LogLevel.WARN, Level.WARN, LogLevel.ERROR, Level.ERROR,
			LogLevel.FATAL, Level.FATAL, LogLevel.OFF, Level.OFF);
	private final CustomLogger log = CustomLoggerFactory.getLogger(LoggerServiceUtil.class);
			
	public String setLogLevel(final String logLevel, final String packageName) {

		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		var loggerConfig = getLoggerConfig(ctx, packageName);
		log.info("Present Log level: " + loggerConfig.getLevel());
		// A package without a config of its own gets one, so its parent and the other loggers
		// under it keep their level.
		if (!loggerConfig.getName().equals(packageName)) {
			// Additive, so events still reach the parent's appenders; the new config starts at the
			// inherited level.
			loggerConfig = new LoggerConfig(packageName, loggerConfig.getLevel(), true);
			ctx.getConfiguration().addLogger(packageName, loggerConfig);
		}
		// LogLevel.valueOf needs the exact constant name, e.g. "DEBUG"; "debug" throws
		// IllegalArgumentException.
		loggerConfig.setLevel(LOG_LEVELS.get(LogLevel.valueOf(logLevel)));
		// Without this, existing loggers keep the level they were bound to.
		ctx.updateLoggers();
		final String currentLogLevel = loggerConfig.getLevel().toString();
		log.info("Log level set to : " + currentLogLevel);
		return currentLogLevel;

	}

	public LogLevel getCurrentLogLevel(final String packageName) {
		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		final Level currentLevel = getLoggerConfig(ctx, packageName).getLevel();
		for (final var entry : LOG_LEVELS.entrySet()) {
			if (entry.getValue() == currentLevel) {
				return entry.getKey();
			}
		}
		// Reached for a level outside the table, such as ALL or a custom level.
		return LogLevel.OFF;
	}

	private LoggerConfig getLoggerConfig(final LoggerContext ctx, final String packageName) {
		final Configuration config = ctx.getConfiguration();
		// With no config of its own, this returns the nearest ancestor's or the root config, whose
		// name differs from packageName.
		return config.getLoggerConfig(packageName);
	}
}
