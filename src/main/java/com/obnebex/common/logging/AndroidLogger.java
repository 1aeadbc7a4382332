/*
 * Base for level-filtered Android log sinks: it mirrors the android.util.Log priority constants,
 * holds a minimum level that can be changed through setLevel, and offers subclasses helpers that
 * turn a level or a timestamp into text, while the output of messages and Throwables is left to
 * them.
 */
package com.obnebex.common.logging;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
public abstract class AndroidLogger {
    public static final int ERROR = Log.ERROR;
    public static final int WARNING = Log.WARN;
    public static final int INFO = Log.INFO;
    public static final int DEBUG = Log.DEBUG;
    public static final int VERBOSE = Log.VERBOSE;
    private int level;

    public AndroidLogger(int level) {
        super();
        this.level = level;
    }

    protected abstract void log(int level, String source, String message);

    public abstract void log(int level, String source, Throwable e);

    public int getLevel() {
        return level;
    }

    /**
     * Only ERROR, WARNING, INFO and DEBUG have names, so VERBOSE or any other value throws a
     * RuntimeException.
     */
    protected String levelToText(int level) {
        String text;
        switch (level) {
            case ERROR:
                text = "ERROR";
                break;
            case WARNING:
                text = "WARNING";
                break;
            case INFO:
                text = "INFO";
                break;
            case DEBUG:
                text = "DEBUG";
                break;
            default:
                throw new RuntimeException("illegal logging level");
        }

        return text;
    }

    public void setLevel(int level) {
        this.level = level;
    }
    
    @SuppressLint("SimpleDateFormat")
    protected String timeToString(Date timeStamp) {
    	// A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
    	// shared between threads; the output uses the device's default time zone.
    	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    	return format.format(timeStamp);
    }
}
