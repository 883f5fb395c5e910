package com.drarara.commons.util.lang;

public final class SystemProperties {

	private SystemProperties() {
	}

	/**
	 * Reads the JVM system property at each call.
	 *
	 * @return the property parsed as a boolean, or defaultValue when it is not set
	 */
	public static boolean booleanProp(String name, boolean defaultValue) {
		String value = System.getProperty(name);
		// Trimmed, so " true " is true. Any other set value, such as "yes", gives false, not
		// defaultValue.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

}
