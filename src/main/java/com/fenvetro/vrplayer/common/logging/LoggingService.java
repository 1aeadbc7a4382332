/*
 * Front end that code uses to log. getLogger builds a new instance per caller, tagged with the
 * class's simple name or a given string. Each log call fans out to every logger in a static map
 * that all instances share. A message passes two filters: the instance's own level here, then each
 * logger's level inside its log method. The constructors register only the console type and the
 * map is keyed by type, so all instances share one ConsoleLogger.
 */
package com.fenvetro.vrplayer.common.logging;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Logging service; instances are obtained through getLogger().
 */
public class LoggingService {

	/**
	 * Starting level for loggers created later; setDefaultLogLevel updates both this value and the
	 * loggers already in the map.
	 */
	private static int sGlobalLogLevel = AndroidLogger.VERBOSE;

	private static Map<LoggerType, AndroidLogger> mLoggerList = new Hashtable<LoggerType, AndroidLogger>();

	/**
	 * Stays 0 until setLogLevel is called, which is below every Android priority, so until then
	 * this filter lets every message through.
	 */
	private int mLogLevel;
	
	private String mLoggingSource;

	public static LoggingService getLogger(Class<?> type) {
		return new LoggingService(type);
	}

	public static LoggingService getLogger(String type) {
		return new LoggingService(type);
	}

	public static void setDefaultLogLevel(int level) {
		// Values outside DEBUG..ERROR fall back to WARNING, so passing VERBOSE (2) sets WARNING
		// (5).
		if ((level > AndroidLogger.ERROR) || (level < AndroidLogger.DEBUG)) {
			level = AndroidLogger.WARNING;
		}
		
		Collection<AndroidLogger> collection = mLoggerList.values();
		if (collection != null && !collection.isEmpty()) {
			Iterator<AndroidLogger> iterator = collection.iterator();
			while (iterator.hasNext()) {
				iterator.next().setLevel(level);
			}
		}
		sGlobalLogLevel = level;		
	}

	private LoggingService(Class<?> type) {
		mLoggingSource = type.getSimpleName();
		registerLogger(ConsoleLogger.TYPE);		
	}

	private LoggingService(String type) {
		mLoggingSource = type;
		registerLogger(ConsoleLogger.TYPE);
	}

	public void logDebug(String message) {
		Collection<AndroidLogger> collection = mLoggerList.values();
		if (mLogLevel <= AndroidLogger.DEBUG) {
			Iterator<AndroidLogger> iterator = collection.iterator();
			while (iterator.hasNext()) {
				iterator.next().log(AndroidLogger.DEBUG, mLoggingSource, message);
			}
		}
		
	}

	/**
	 * Errors skip the instance-level check and are filtered only by each logger's level.
	 */
	public void logError(Throwable throwable) {
		Collection<AndroidLogger> collection = mLoggerList.values();
		Iterator<AndroidLogger> iterator = collection.iterator();
		while (iterator.hasNext()) {
			iterator.next().log(AndroidLogger.ERROR, mLoggingSource, throwable);
		}
		
	}

	public void logInfo(String message) {
		if (mLogLevel <= AndroidLogger.INFO) {
			Collection<AndroidLogger> collection = mLoggerList.values();
			Iterator<AndroidLogger> iterator = collection.iterator();
			while (iterator.hasNext()) {
				iterator.next().log(AndroidLogger.INFO, mLoggingSource, message);
			}
		}
		
	}

	public void logVerbose(String message) {
		if (mLogLevel <= AndroidLogger.VERBOSE) {
			Collection<AndroidLogger> collection = mLoggerList.values();
			Iterator<AndroidLogger> iterator = collection.iterator();
			while (iterator.hasNext()) {
				iterator.next().log(AndroidLogger.VERBOSE, mLoggingSource, message);
			}
		}		
	}

	public void logWarning(String message) {
		if (mLogLevel <= AndroidLogger.WARNING) {
			Collection<AndroidLogger> collection = mLoggerList.values();
			Iterator<AndroidLogger> iterator = collection.iterator();
			while (iterator.hasNext()) {
				iterator.next().log(AndroidLogger.WARNING, mLoggingSource, message);
			}
		}		
	}

	public void registerLogger(LoggerType type) {
		// Registering the same type again does nothing, and any type other than the console type
		// is ignored.
		if (!mLoggerList.containsKey(type)) {
			if (ConsoleLogger.TYPE.equals(type)) {
				mLoggerList.put(type, new ConsoleLogger(sGlobalLogLevel));
			}
		}
	}

	public void setLogLevel(int level) {
		if ((level > AndroidLogger.ERROR) || (level < AndroidLogger.DEBUG)) {
			level = AndroidLogger.WARNING;
		}
		mLogLevel = level;
	}
}
