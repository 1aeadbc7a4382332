/*
 * Base for log sinks. Each sink keeps a minimum priority, set in the constructor or through
 * setLevel. Subclasses supply the two log methods that decide whether and where to write. The
 * level constants mirror the android.util.Log priorities, so a subclass can compare a priority
 * with getLevel() as plain numbers.
 */
package com.fenvetro.vrplayer.common.logging;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Abstract class defining the general interface of a logging class that can be registered with the LoggingService
 */
public abstract class AndroidLogger {

	public final static int VERBOSE = Log.VERBOSE;
	public final static int DEBUG = Log.DEBUG;
	public final static int INFO = Log.INFO;
	public final static int WARNING = Log.WARN;
	public final static int ERROR = Log.ERROR;

	private int level;

	public AndroidLogger(int level) {
		super();
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Maps DEBUG through ERROR to names. VERBOSE has no case, so it throws just like any unknown
	 * value.
	 */
	protected String levelToText(int level) {
		String strLevel;
		switch (level) {
		case DEBUG:
			strLevel = "DEBUG";
			break;
		case INFO:
			strLevel = "INFO";
			break;
		case WARNING:
			strLevel = "WARNING";
			break;
		case ERROR:
			strLevel = "ERROR";
			break;
		default:
			throw new RuntimeException("illegal logging level");
		}
		return strLevel;
	}

	protected abstract void log(int priority, String tag, String msg);

	public abstract void log(int priority, String tag, Throwable tr);

	public void setLevel(int level) {
		this.level = level;
	}

	@SuppressLint("SimpleDateFormat")
	protected String timeToString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return format.format(date);
	}
}
