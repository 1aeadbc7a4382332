package com.obnebex.common.logging;

/**
 * Takes a level, but both log methods discard everything they receive.
 */
public class FileLogger extends AndroidLogger {
	public static final LoggerType TYPE = new LoggerType("LogCat");

	public FileLogger(int level) {
		super(level);
	}

	@Override
	public void log(int level, String source, Throwable e) {
		// File logging is not implemented.
	}

	@Override
	protected void log(int level, String source, String message) {
		// File logging is not implemented.
	}
}
