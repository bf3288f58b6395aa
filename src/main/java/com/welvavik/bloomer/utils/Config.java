/*
 * Holds the base URLs every request builds from and the identifiers used in the app's credentials.
 */
package com.welvavik.bloomer.utils;

/**
 * Server addresses and application keys. The three bases point at the server stand-in on this
 * machine, on the port of the system property "bloomer.port" (8585 by default); they are not
 * final, so a test that starts the stand-in on another port sets them.
 */
public class Config {
	public static String PRE_SERVER = "http://127.0.0.1:"
			+ System.getProperty("bloomer.port", "8585") + "/";
	/**
	 * Copied from PRE_SERVER when the class loads, so reassigning PRE_SERVER later leaves these
	 * two unchanged; each must be set on its own.
	 */
	public static String PRE_SERVER_CHAT = PRE_SERVER;
	public static String PRE_SERVER_PHOTO = PRE_SERVER;

	public static final String APP_ID = "bloomer-android";
	/** 24 ASCII characters: the key of the credential cipher. */
	public static final String APP_KEY = "Wv7bLoOmEr2q9XkT4nRc6ZpA";
	/** Height / width of a banner as the slider pages are laid out. */
	public static final float RATIO_SLIDER = 0.6f;
}
