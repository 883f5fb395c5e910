/*
 * Argument checks that throw IllegalArgumentException on a failed check and otherwise return
 * without touching any state.
 */
package com.drarara.commons.util.lang;

public final class Assert {

	private Assert() {
	}

	/**
	 * Returns the same value it was given, so a caller can check and assign in one expression.
	 */
	public static <T> T assertArgumentNotNull(T value) {
		if (value == null) {
			throw new IllegalArgumentException("argument must not be null");
		}
		return value;
	}

	/**
	 * @throws IllegalArgumentException when value is below 0 (0 passes)
	 */
	public static void assertArgumentPositive(int value, String name) {
		if (value < 0) {
			throw new IllegalArgumentException(name + " must be positive, was " + value);
		}
	}

	/**
	 * @throws IllegalArgumentException when value is 0 or below
	 */
	public static void assertArgumentStrictlyPositive(long value, String name) {
		// Takes a long, so an int argument widens without loss and the same check serves both
		// types.
		if (value <= 0) {
			throw new IllegalArgumentException(name + " must be strictly positive, was " + value);
		}
	}

}
