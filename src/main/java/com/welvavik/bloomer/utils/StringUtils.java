/*
 * Small text helpers: random keys drawn by a shared SecureRandom from 62 letters and digits, and
 * truncation to a fixed length.
 */
package com.welvavik.bloomer.utils;

import java.security.SecureRandom;

public class StringUtils {
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random alphanumeric key of exactly length characters. */
	public static String generateSessionKey(int length) {
		StringBuilder key = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			key.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
		}
		return key.toString();
	}

	/** The text itself when it fits in max characters, else its first max characters. */
	public static String getShortString(String text, int max) {
		// ("flowers", 4) gives "flow"; text of exactly max characters comes back unchanged.
		if (text.length() <= max) {
			return text;
		}
		return text.substring(0, max);
	}
}
