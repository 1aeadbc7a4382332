package com.obnebex.common.logging;

import android.util.Log;

public class ConsoleLogger extends AndroidLogger {
	public static final LoggerType TYPE = new LoggerType("LogCat");

	public ConsoleLogger(int level) {
		super(level);
	}

	@Override
	public void log(int level, String source, Throwable e) {
		// Messages below the configured level are dropped.
		if (level >= getLevel()) {
            // Only the exception's class and message are printed, without the stack trace.
            Log.println(level, source, e.toString());
        }
	}

	@Override
	protected void log(int level, String source, String message) {
		if (level >= getLevel()) {
			Log.println(level, source, message);
		}
	}
}
