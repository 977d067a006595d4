package com.solvalio.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The viewer's texts, read from LocalizedStrings.properties beside this class.
 */
public class LocalizedStrings {
	private static final Properties strings = new Properties();

	static {
		try (InputStream in = LocalizedStrings.class.getResourceAsStream("LocalizedStrings.properties")) {
			strings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text for key, or the key itself when there is none.
	 */
	public static String get(String key) {
		return strings.getProperty(key, key);
	}
}
