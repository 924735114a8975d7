/*
 * Holds the string keys shared across the SDK, mostly names that config and report settings are
 * looked up by. Every field is a public static String that is not final, so any code can reassign
 * it.
 */
package com.brameno.ad.sdk.util;

public final class RhythmConstants {
	
	public static String SKIPPABLE_BRIDGE_KEY = "skippable";
	
	// Exception report params
	public static String EXREPORTENABLED = "exReportEnabled";
	public static String EXREPORTURL = "exReportUrl";
	public static String EXREPORTSIZELIMIT = "exReportSizeLimit";
	
	// User report params
	public static String USERREPORTENABLED = "userReportEnabled";
	public static String USERREPORTURL = "userReportUrl";
	
	// duration of each ad
	public static String AD_DURATION = "adDuration";
	
	// Server validator params
	public static String VALIDATOR_EXPIRE_TIME = "validatorExpireTime";
	public static String ENABLE_SERVER_IO_VALIDATOR = "enableServerIOValidator";
	public static String SERVER_IO_VALIDATOR_URL = "serverIOValidatorUrl";
	/**
	 * Names the config setting for proxy bypass; the config request can separately be retried with
	 * its bypass flag turned on.
	 */
	public static String BYPASS_PROXY = "bypassProxy";
	
	// String constants for ui tag
	public static String UI_TAG_SKIP_WEBVIEW = "skipWebView";
	public static String UI_TAG_AD_WEBVIEW = "adWebView";
	public static String UI_TAG_TIMER_WEBVIEW = "timerWebView";	
	
}
