/*
 * Static helpers for the SDK: device, screen and network facts read from a Context or from Build,
 * string, stream and JSON conversions, storage in shared preferences, activity orientation lookups
 * and web view teardown. Most device queries catch their own exceptions and return an empty string
 * instead, so callers get "" rather than an error. The static fields screenWidth, screenHeight and
 * userAgent are shared state that nothing in this class assigns; the config request sends
 * userAgent as its User-Agent header.
 */
package com.brameno.ad.sdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	public static String screenWidth;
	public static String screenHeight;
	public static String userAgent;

	/**
	 * Treats null, whitespace-only text and the literal text "null" as missing; "  " and "null"
	 * give true, but "NULL" gives false because equals is case-sensitive.
	 */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0
				|| value.equals("null");
	}

	/**
	 * Changes only the first character; input that isNull counts as missing gives "".
	 */
	private static String capitalize(String str) {
		if (isNull(str))
			return "";
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) {
			return str;
		} else {
			return Character.toUpperCase(first) + str.substring(1);
		}
	}

	public static String urlEncode(String inputString) {
		String encodedString = "";
		if (!isNull(inputString)) {
			try {
				encodedString = URLEncoder.encode(inputString, "UTF-8");
				// URLEncoder uses form encoding, which turns a space into "+"; swapping it for
				// "%20" gives "a b" -> "a%20b". A literal plus in the input is already "%2B", so
				// it is not affected.
				encodedString = encodedString.replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				RLog.e(e, "Failed to encode %s", inputString);
			}
		}
		return encodedString;
	}

	/**
	 * Uses the "SdkLitePref" file in private mode (0); a missing key gives "".
	 */
	public static String readFromSharedPref(Context context, String key) {
		SharedPreferences settings = context
				.getSharedPreferences("SdkLitePref", 0);
		return settings.getString(key, "");
	}

	public static void writeToSharedPref(Context context, String key,
			String value) {
		SharedPreferences settings = context
				.getSharedPreferences("SdkLitePref", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	public static String getDeviceType(Context context) {
		String deviceType = "";
		try {
			// The mask isolates the screen size bits, so large and xlarge screens both count as
			// "tablet".
			final boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			deviceType = large ? "tablet" : "phone";
		} catch (Exception ex) {
			RLog.e("getDeviceType ex:", ex);
			deviceType = "";
		}
		return deviceType;
	}

	public static String getOrientation(Context context) {
		String orientation = "";
		try {
			int currentOrientation = context.getResources().getConfiguration().orientation;
			// Any value other than portrait, including an undefined orientation, is reported as
			// "landscape".
			orientation = currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "portrait"
					: "landscape";
		} catch (Exception ex) {
			RLog.e("getOrientation ex:", ex);
			orientation = "";
		}
		return orientation;
	}

	public static String getCarrierName(Context context) {
		String carrierName = "";
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE));
			if (telephonyManager != null) {
				carrierName = telephonyManager.getNetworkOperatorName();
			}
		} catch (Exception ex) {
			RLog.e("getCarrierName ex:", ex);
			carrierName = "";
		}
		return carrierName;
	}

	public static String getDeviceName() {
		String deviceName = "";
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			// The match is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme
			// X1", while model "X1" gives "Acme X1" built from the capitalized manufacturer, a
			// space and the model.
			if (model.startsWith(manufacturer)) {
				deviceName = capitalize(model);
			} else {
				deviceName = capitalize(manufacturer) + " " + model;
			}
		} catch (Exception ex) {
			RLog.e("getDeviceName ex:", ex);
			deviceName = "";
		}
		return deviceName;
	}

	public static String getDeviceLanguage() {
		String deviceLanguage = "";
		try {
			deviceLanguage = Locale.getDefault().toString();
		} catch (Exception ex) {
			RLog.e("getDeviceLanguage ex:", ex);
			deviceLanguage = "";
		}
		return deviceLanguage;
	}

	/**
	 * Joins the lines without separators, so line breaks are dropped: "a\nb" becomes "ab". An
	 * IOException part way through still returns the text read so far.
	 */
	public static String convertStreamToString(InputStream stream) {

		try {
			InputStreamReader is = new InputStreamReader(stream);
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(is);
			String read = null;

			try {
				read = br.readLine();

				while (read != null) {
					sb.append(read);
					read = br.readLine();
				}
			} catch (IOException e) {
				new StringBuilder("convertStreamToString IOException: ").append(e);
			}

			return sb.toString();
		} catch (NoSuchElementException e) {
			RLog.e(" ==================convertStreamToString ======= " + stream);
			return "";
		}

	}

	/**
	 * Returns null both for missing input and for malformed JSON, so callers must check for null.
	 */
	public static JSONObject getJsonObjectFromString(String jsonString) {
		JSONObject jsonObject = null;

		try {
			if (!isNull(jsonString)) {
				jsonObject = new JSONObject(jsonString);
			}
		} catch (JSONException je) {
			new StringBuilder("getJsonObjectFromString JSONException: ").append(je);
		}
		return jsonObject;
	}

	/**
	 * Starts from "3G". A connected wifi network wins at once and ends the scan; a connected WiMAX
	 * network sets "4G" but the scan goes on, since wifi found later still takes over.
	 */
	public static String getNetworkType(Context context) {
		String networkType = "3G";
		ConnectivityManager connectivityManager = null;
		try {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (Exception e) {
			RLog.e("NetworkConnectivity 1: %s", e.getMessage());
		}
		if (connectivityManager != null) {
			try {
				// Lollipop and later enumerate Network objects; older releases use
				// getAllNetworkInfo.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					for (Network n : connectivityManager.getAllNetworks()) {
						NetworkInfo nInfo = connectivityManager.getNetworkInfo(n);
						if (nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.isConnected()) {
							networkType = "wifi";
							break;
						} else if (nInfo.getType() == ConnectivityManager.TYPE_WIMAX
								&& nInfo.isConnected()) {
							networkType = "4G";
						}
					}
				} else {
					for (NetworkInfo networkInfo : connectivityManager
							.getAllNetworkInfo()) {
						if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
								&& networkInfo.isConnected()) {
							networkType = "wifi"; // wifi
							break;
						} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX
								&& networkInfo.isConnected()) {
							networkType = "4G";
						}
					}
				}
			} catch (Exception e2) {
				// If the scan throws, the active network's type decides instead. If that fails
				// too, for example when there is no active network, the value set before the
				// failure is kept.
				RLog.e("NetworkConnectivity 2: %s", e2.getMessage());
				try {
					NetworkInfo networkInfo = connectivityManager
							.getActiveNetworkInfo();
					switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						networkType = "wifi";
						break;
					case ConnectivityManager.TYPE_WIMAX:
						networkType = "4G";
						break;
					default:
						networkType = "3G";
						break;
					}
				} catch (Exception e3) {
					RLog.e("NetworkConnectivity 3: %s", e3.getMessage());
				}
			}
		}
		return networkType;
	}

	/**
	 * Returns null when the context has no resources.
	 */
	public static DisplayMetrics getDisplayMetrics(Context context) {
		Resources resources = context.getResources();
		if (resources != null) {
			return resources.getDisplayMetrics();
		} else {
			return null;
		}
	}

	public static Point getDisplaySize(Context context) {
		// The context must be an Activity; any other context makes the cast throw.
		Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		return size;
	}

	public static int convertDpToPixels(float dp, Context context) {
		// densityDpi / 160 is the scale against the 160 dpi baseline: 10dp at 480 dpi gives 10 * 3
		// = 30 px. The cast truncates fractions toward zero.
		return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * Returns the digest as lowercase hex, two digits per byte, so 32 characters. It returns null
	 * for a null or blank key, or when any error is thrown.
	 */
	private static String createMD5Digest(final String digestKey) {
		String result = null;
		try {
			if (digestKey != null && digestKey.trim().length() > 0) {
				String algorithm = "MD5";
				MessageDigest md = MessageDigest.getInstance(algorithm);
				md.update(digestKey.getBytes());
				byte messageDigest[] = md.digest();

				StringBuilder hexString = new StringBuilder();
				for (byte singleByte : messageDigest)
					hexString.append(String.format("%02x", singleByte));
				result = hexString.toString();
			}
		} catch (Throwable e) {
			Log.w("BrameNoAd",
					RLog.getFormattedString("Error while using MD5 algorithm"), e);
		}
		return result;
	}

	public static String getUdid(Context context) {
		String udid = null;
		try {
			udid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		// A blank or unreadable id becomes "emulator". When the id matches the fixed value checked
		// here, a hash of the wifi MAC is appended after an underscore, provided that hash is not
		// empty.
		if (udid != null && udid.trim().length() != 0) {
			if (udid.equalsIgnoreCase("9774d56d682e549c")) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					try {
						WifiInfo info = wifiManager.getConnectionInfo();
						String macDigest = createMD5Digest(info
								.getMacAddress());
						if (macDigest != null && macDigest.trim().length() != 0)
							udid = String.format("%s_%s", udid, macDigest);
					} catch (Exception e) {
						new StringBuilder("getUdid ex: ").append(e);
					}
				}
			}
		} else {
			udid = "emulator";
		}
		return String.format("%s", udid);
	}

	public static void lockActivityOrientation(Context context,
			int actiivtyOrientation) {
		// The context must be an Activity; a null context passes the cast and is skipped.
		Activity activity = (Activity) context;
		if (activity != null) {
			activity.setRequestedOrientation(actiivtyOrientation);
		}
	}

	public static ActivityInfo getActivityInfo(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(
					new ComponentName(activity, activity.getClass()), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns the screenOrientation declared for the activity, or -1 when its info cannot be
	 * found.
	 */
	public static int getActivityOrientation(Activity activity) {
		ActivityInfo activityInfo = getActivityInfo(activity);
		if (activityInfo != null)
			return activityInfo.screenOrientation;
		else
			return -1;
	}

	public static MraidOrientation parseOrientation(String oStr) {

		MraidOrientation orientation = MraidOrientation.NONE;
		// Matching is exact and case-sensitive; anything else, null included, gives NONE.
		if ("landscape".equals(oStr)) {
			orientation = MraidOrientation.LANDSCAPE;
		} else if ("portrait".equals(oStr)) {
			orientation = MraidOrientation.PORTRAIT;
		}
		return orientation;
	}

	/**
	 * Releases the resources held by the given web view and destroys it
	 * 
	 * @param webview
	 *            . The web view to clean, may be null.
	 */
	public static void cleanWebView(WebView webview) {
		if (webview != null) {
			// History, cache, page content and child views are cleared before destroy, because the
			// view cannot be used after it is destroyed. freeMemory is called only below API 19.
			webview.clearHistory();
			// Dispose of webview
			webview.clearCache(true);
			webview.loadUrl("about:blank");
			webview.removeAllViews();
			if (Build.VERSION.SDK_INT < 19) {
				webview.freeMemory();
			}
			webview.destroy();
		}

	}

	public static boolean jsonHasArray(JSONObject parentJSONObject, String key) {
		boolean result = false;
		try {
			// True only when the key is present and its value is a JSONArray; a null object, a
			// missing key or any other value type gives false.
			if (parentJSONObject != null && parentJSONObject.has(key)) {
				Object obj = parentJSONObject.get(key);
				if (obj instanceof JSONArray)
					result = true;
				else
					result = false;
			}
		} catch (JSONException e) {
			new StringBuilder("jsonHasArray json exception: ").append(e);
		} catch (Exception e) {
			new StringBuilder("jsonHasArray exception: ").append(e);
		}
		return result;
	}

	public static void enableChromeDebugging() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(false);
		}

	}
	
	/**
	 * parse String value for boolean to determined if it is true or false
	 * 
	 * @param value
	 *            . The value to parse, "yes" and "1" count as true.
	 * @return boolean
	 */
	public static boolean parseBooleanValue(final String value) {
		if (value == null) {
			return false;
		}
		if ((value.compareToIgnoreCase("yes") == 0)
				|| (value.compareToIgnoreCase("1") == 0)) {
			return true;
		}
		// Apart from "yes" and "1", only "true" in any case gives true; "no", "0" and "" give
		// false.
		return Boolean.parseBoolean(value);
	}	
}
