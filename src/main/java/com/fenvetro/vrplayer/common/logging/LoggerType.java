/*
 * Key type for the logger registry in LoggingService; the name must not be null.
 */
package com.fenvetro.vrplayer.common.logging;

/**
 * Identifies a kind of logger by its name.
 */
public class LoggerType {

	private String name;
	private int hashCode;

	public LoggerType(String name) {
		if (name == null) {
			throw new NullPointerException(
					"name of logger type must not be NULL");
		}
		
		this.name = name;
		// The hash is taken from the lowercased name, so "LogCat" and "logcat" get the same hash
		// and, through equals, count as the same type.
		hashCode = name.toLowerCase().hashCode();
	}
	
	private boolean equalNames(LoggerType right) {
		return ((name != null) && (right.name != null)) ? name.equals(right.name)
				: false;
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEqual = true;
		if (this != obj) {
			isEqual = false;
			if (obj != null && getClass() == obj.getClass()) {
				isEqual = true;
				LoggerType right = (LoggerType) obj;
				if (hashCode != right.hashCode()) {
					isEqual = false;
				} else {
					// Runs only with assertions enabled; otherwise equality rests on the hash
					// alone.
					assert equalNames(right);
				}
			}
		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public int getId() {
		return hashCode;
	}

	public String getName() {
		return name;
	}
}
