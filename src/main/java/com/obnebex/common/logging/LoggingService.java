/*
 * Per-source logging front end over one static table of AndroidLogger sinks, keyed by LoggerType
 * and shared by all instances. Each constructor registers the console sink. Each log call is first
 * filtered against the instance's own level and then passed to every registered sink, which
 * applies its own level again. setDefaultLogLevel changes the level of the sinks, while
 * setLogLevel changes only the instance's level.
 */
package com.obnebex.common.logging;

import android.util.Log;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class LoggingService {
	private static Map<LoggerType, AndroidLogger> mLoggerList
					= new Hashtable<LoggerType, AndroidLogger>();
	private String mLoggingSource;
	/**
	 * Starts at 0, which is below every Log constant, so until setLogLevel is called the instance
	 * passes every level on to the sinks.
	 */
	private int mLogLevel;

	/**
	 * Level given to sinks created later; it stays VERBOSE until setDefaultLogLevel runs.
	 */
	private static int sGlobalLogLevel = Log.VERBOSE;

	public static LoggingService getLogger(Class<?> source) {
		return new LoggingService(source);
	}

	public static LoggingService getLogger(String source) {
		return new LoggingService(source);
	}

	/**
	 * Every logger already registered and every one created later gets the given level, or WARN
	 * for a level outside DEBUG to ERROR.
	 */
	public static void setDefaultLogLevel(int level) {
		if (level > Log.ERROR || level < Log.DEBUG) {
			level = Log.WARN;
		}

		Collection<AndroidLogger> loggers = mLoggerList.values();

		if (loggers != null && !loggers.isEmpty()) {
			for (AndroidLogger logger : loggers) {
				logger.setLevel(level);
			}
		}

		sGlobalLogLevel = level;
	}

	private LoggingService(Class<?> source) {
		mLoggingSource = source.getSimpleName();

		registerLogger(ConsoleLogger.TYPE);
	}

	private LoggingService(String source) {
		mLoggingSource = source;

		registerLogger(ConsoleLogger.TYPE);
	}

	public void logDebug(String message) {
		Collection<AndroidLogger> loggerList = mLoggerList.values();

		if (mLogLevel <= AndroidLogger.DEBUG) {
			for (AndroidLogger androidLogger : loggerList) {
				androidLogger.log(AndroidLogger.DEBUG, mLoggingSource, message);
			}
		}

	}

	/**
	 * There is no instance-level check here, so only the sinks' own levels filter errors.
	 */
	public void logError(Throwable exception) {
		Collection<AndroidLogger> loggerList = mLoggerList.values();
		for (AndroidLogger androidLogger : loggerList) {
			androidLogger.log(AndroidLogger.ERROR, mLoggingSource, exception);
		}
	}

	public void logInfo(String message) {
		if (mLogLevel <= AndroidLogger.INFO) {
			Collection<AndroidLogger> loggerList = mLoggerList.values();
			for (AndroidLogger androidLogger : loggerList) {
				androidLogger.log(AndroidLogger.INFO, mLoggingSource, message);
			}
		}

	}

	public void logVerbose(String message) {

		// setLogLevel never stores a value below DEBUG, so this passes only while mLogLevel is
		// still 0.
		if (mLogLevel <= AndroidLogger.VERBOSE) {
			Collection<AndroidLogger> loggerList = mLoggerList.values();
			for (AndroidLogger androidLogger : loggerList) {
				androidLogger.log(AndroidLogger.VERBOSE, mLoggingSource, message);
			}
		}

	}

	public void logWarning(String message) {
		if (mLogLevel <= AndroidLogger.WARNING) {
			Collection<AndroidLogger> loggerList = mLoggerList.values();
			for (AndroidLogger androidLogger : loggerList) {
				androidLogger.log(AndroidLogger.WARNING, mLoggingSource, message);
			}
		}

	}

	public void registerLogger(LoggerType type) {
		if (! mLoggerList.containsKey(type)) {
			// Any type other than the console type is ignored, so this method creates no other
			// sink.
			if(ConsoleLogger.TYPE.equals(type)) {
				mLoggerList.put(type, new ConsoleLogger(sGlobalLogLevel));
			}
		}
	}

	public void setLogLevel(int logLevel) {
		// E.g. Log.VERBOSE (2) is below DEBUG (3) and is stored as WARN (5); ASSERT (7) is handled
		// the same way.
		if (logLevel > Log.ERROR || logLevel < Log.DEBUG) {
			logLevel = Log.WARN;
		}

		mLogLevel = logLevel;
	}

}
