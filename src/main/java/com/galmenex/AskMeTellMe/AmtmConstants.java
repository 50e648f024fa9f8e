/*
 * Shared constants: the name of the app's private preferences file and the keys stored in it, the
 * log tag, the sentinel that marks unknown coordinates, and the ids of the two notifications.
 */
package com.galmenex.AskMeTellMe;

public interface AmtmConstants {
	public static final boolean EMULATOR_MODE = false;

	public static final String IMEI_TEST = "000000000000000001";

	public static final String TAG = "AMTM";

	// Shared preferences file
	public static final String AMTM_PREFS = "com.galmenex.AskMeTellMe.amtm_prefs";

	// Saved preferences keys
	public static final String PREF_CA_LOGGED_IN = "com.galmenex.AskMeTellMe.ca_logged_in";
	/**
	 * Read by the base activity's menu; at least one of these must be true before the Questions
	 * screen opens.
	 */
	public static final String PREF_FB_CREATED = "com.galmenex.AskMeTellMe.fb_created";
	public static final String PREF_TW_CREATED = "com.galmenex.AskMeTellMe.tw_created";
	public static final String PREF_LOGIN = "com.galmenex.AskMeTellMe.username";
	public static final String PREF_PASSWORD = "com.galmenex.AskMeTellMe.password";
	/**
	 * Becomes the third field of the geostring, with or without coordinates.
	 */
	public static final String PREF_ZIP = "com.galmenex.AskMeTellMe.zip";
	public static final String PREF_CONDITIONS = "com.galmenex.AskMeTellMe.conditions_v1";
	/**
	 * Absent means no session; readers fall back to an empty string.
	 */
	public static final String PREF_SESSION_KEY = "com.galmenex.AskMeTellMe.session_key";
	public static final String PREF_DEVICE_STRING = "com.galmenex.AskMeTellMe.device_string";
	/**
	 * Read at boot to decide whether the responses poll is scheduled.
	 */
	public static final String PREF_AUTO_UPDATE = "com.galmenex.AskMeTellMe.auto_update";
	public static final String PREF_LAST_RUN = "com.galmenex.AskMeTellMe.last_run";	

	// Marker for unknown coordinates
	public static final double IMPOSSIBLE_LAT_LONG = 1024.34;

	/**
	 * Separate ids keep response and announcement notifications from replacing each other.
	 */
	public static final int RESPONSE_NOTIFICATION_ID = 1001;
	public static final int ANNOUNCEMENT_NOTIFICATION_ID = 1002;
}
