package com.fenvetro.vrplayer.common.logging;

/**
 * Implementation of the AndroidLogger that currently discards all log messages
 */
public class FileLogger extends AndroidLogger {


	public static final LoggerType TYPE = new LoggerType("LogCat");

	public FileLogger(int level) {
		super(level);
	}


	/**
	 * Empty body: messages are discarded whatever their priority or level.
	 */
	@Override
	protected void log(int priority, String tag, String msg) {
		
	}


	@Override
	public void log(int priority, String tag, Throwable tr) {
	
	}	
}
