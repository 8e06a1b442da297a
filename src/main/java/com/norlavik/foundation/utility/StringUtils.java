/*
 * Static string helpers that generate ids and fixed-length random numbers, rewrite or parse text,
 * and reject empty values.
 */
package com.norlavik.foundation.utility;

import java.security.SecureRandom;
import java.util.UUID;

import org.apache.logging.log4j.util.Strings;

public class StringUtils {

	private static final SecureRandom secureRandom = new SecureRandom();

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}

	public static String generateRandomNumber(int n) {
		// For n=3, min is 100 and max is 1000, so nextLong(900)+100 gives 100 to 999; n=0 makes
		// the bound zero and nextLong throws.
		long min = (long) Math.pow(10, n - 1);
		long max = min * 10;
		long randomNumber = secureRandom.nextLong(max - min) + min;
		return String.valueOf(randomNumber);
	}

	public static String remove(String str, String search, String replaceWith) {
		if (Strings.isBlank(str)) {
			return "";
		}

		// search is a regular expression, and a blank input gives "" rather than null.
		return str.replaceAll(search, replaceWith);
	}

	public static String toUpperCase(String str) {
		if (str == null) {
			return null;
		}

		return str.toUpperCase();
	}

	public static int extractNumber(String str) {
		if (str == null) {
			return 0;
		}

		// Remove all non-numeric characters
		str = str.replaceAll("[^0-9]", "");

		// Parse the numeric part
		return Strings.isNotBlank(str) ? Integer.parseInt(str) : 0;
	}

	public static String hasLength(String fieldName, String value) throws RuntimeException {
		// Only null and "" fail here, so a whitespace-only value is returned.
		if (!org.springframework.util.StringUtils.hasLength(value)) {
			throw new RuntimeException(fieldName + "value is empty or null");
		}
		return value;
	}
}
