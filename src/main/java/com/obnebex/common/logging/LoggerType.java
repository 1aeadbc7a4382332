/*
 * Identifies a kind of logger by name, and its identity comes down to the hash of the lowercased
 * name, which serves as hashCode, equality key and id.
 */
package com.obnebex.common.logging;

public class LoggerType {
	private String name;
	private int hashCode;
	
	public LoggerType(String name) {
		if (name == null) {
			throw new NullPointerException("name of logger type must not be NULL");
		}
		this.name = name;
		// Lowercasing first gives names that differ only in case the same hash, e.g. LogCat and
		// logcat.
		this.hashCode = name.toLowerCase().hashCode();
	}
	
	private boolean equalNames(LoggerType other) {
	    boolean isEqual = false;
		
	    if (this.name != null && other.name != null) {
	        isEqual = this.name.equals(other.name);
	    } else {
	    	isEqual = false;
	    }
	    
	    return isEqual;
	}

	@Override
	public boolean equals(final Object obj) {
	    if (this == obj) {
	        return true;
	    }
	    if (obj == null) {
	        return false;
	    }
	    if (getClass() != obj.getClass()) {
	        return false;
	    }
	    final LoggerType other = (LoggerType) obj;
	    // Only the precomputed hashes are compared here; the exact, case-sensitive name check
	    // below runs only when assertions are enabled.
	    if (this.hashCode != other.hashCode()) {
	        return false;
	    } else {
		    assert equalNames(other);
	    }
	    return true;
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
