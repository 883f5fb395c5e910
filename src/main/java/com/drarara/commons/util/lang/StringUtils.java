package com.drarara.commons.util.lang;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return true when the string is not null and not empty
	 */
	public static boolean hasLength(String str) {
		// A string of only spaces has length but no text; use hasText to reject it.
		return str != null && !str.isEmpty();
	}

	/**
	 * @return true when the string holds a character that is not whitespace
	 */
	public static boolean hasText(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			// Character.isWhitespace is false for the no-break space, so a string of only those
			// counts as text.
			if (!Character.isWhitespace(str.charAt(i))) {
				return true;
			}
		}
		return false;
	}

}
