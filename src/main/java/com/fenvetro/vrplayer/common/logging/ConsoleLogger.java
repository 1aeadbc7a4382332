package com.fenvetro.vrplayer.common.logging;

import android.util.Log;

/**
 * Implementation of the AndroidLogger that writes log messages to the logging console
 */
public class ConsoleLogger extends AndroidLogger {


	public static final LoggerType TYPE = new LoggerType("LogCat");

	public ConsoleLogger(int level) {
		super(level);
	}


	@Override
	protected void log(int priority, String tag, String msg) {
		// Messages whose priority is below this logger's level are dropped, since higher values
		// mean more severe.
		if (priority >= getLevel()) {
			Log.println(priority, tag, msg);
		}
		
	}


	@Override
	public void log(int priority, String tag, Throwable tr) {
		if (priority >= getLevel()) {
			// Only the throwable's class and message are printed, without a stack trace.
			Log.println(priority, tag, tr.toString());
		}		
	}	
}
