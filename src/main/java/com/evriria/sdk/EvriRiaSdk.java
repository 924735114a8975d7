/*
 * Pre-initialises interstitial provider adapters from the configuration that
 * EvriRiaSettings.readConfig returns for a site ID. init moves the work off the calling thread.
 * initAdapters walks the adapterConfigurations array and turns each entry's adapterName into an
 * AS-prefixed name. For the four names it recognises, it builds a placement JSON whose adMarkup
 * object is keyed by that name. The placement is wrapped in a ThirdPartyProviderAd inside a
 * Properties bag, together with the activity, a fresh controller ID and a preinit flag. A copy of
 * that bag goes to the provider's getInstance, either on the UI thread or on a new thread. Errors
 * are logged and never thrown to the caller.
 */
package com.evriria.sdk;

import android.app.Activity;

import com.evriria.sdk.adapter.asadcolony.ASAdColonyInterstitialProvider;
import com.evriria.sdk.adapter.asapplovin.ASAppLovinInterstitialProvider;
import com.evriria.sdk.adapter.aschartboost.ASChartboostInterstitialProvider;
import com.evriria.sdk.adapter.asvungle.ASVungleInterstitialProvider;
import com.evriria.sdk.controller.listener.PlayPauseListener;
import com.evriria.sdk.controller.listener.ProviderListener;
import com.evriria.sdk.controller.listener.ProviderListenerLocator;
import com.evriria.sdk.model.Placement;
import com.evriria.sdk.model.ad.ThirdPartyProviderAd;
import com.evriria.sdk.utils.EvriRiaLog;
import com.evriria.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvriRiaSdk {
	private static final String LOG_TAG = EvriRiaSdk.class.getName();
	
	/**
	 * Returns at once; the configuration read and adapter setup run on a new thread. A null
	 * configuration ends the work silently, and any exception ends it with a log entry.
	 */
	public static void init(final Activity activity, final String siteId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject config;
				try {
					config = EvriRiaSettings.readConfig(siteId);
					if (config != null) {
						initAdapters(activity, config);
					}
				} catch (Exception e) {
					EvriRiaLog.e(LOG_TAG, "Unable to pre-initialize adapters", e);
				}
			}
		}).start();
	}
	
	/**
	 * Only entries named ASAdColony, ASVungle, ASAppLovin or ASChartboost after prefixing get a
	 * provider; any other name is passed over after its listener is registered.
	 */
	private static void initAdapters(final Activity activity, JSONObject config) {
		JSONArray adapterConfigurations = config.optJSONArray("adapterConfigurations");
		
		// A config without this array is logged as a warning, and nothing is initialised.
		if (adapterConfigurations == null) {
			EvriRiaLog.w(LOG_TAG, "Cannot pre-initialize adapters because adapterConfigurations is missing in config response");
			return;
		}		
		
		outerloop:
		for (int i = 0; i < adapterConfigurations.length(); ++i) {
			JSONObject adapterConfig = adapterConfigurations.optJSONObject(i);
			// optString yields an empty string for a missing name, so entries without one are
			// skipped. A name "Vungle" becomes "ASVungle" for the branch checks below.
			if (adapterConfig != null && !"".equals(adapterConfig.optString("adapterName"))) {
				final String adapterName = "AS" + adapterConfig.optString("adapterName");
				
				Properties properties = new Properties();
				properties.put("context", activity);
				
				final String controllerId = UUID.randomUUID().toString();
				properties.setProperty("controllerId", controllerId);
				
				// Every named entry registers a listener under its new controller ID, including
				// names that match no branch. All its callbacks are empty, so provider events
				// during pre-initialisation are discarded.
				ProviderListenerLocator.register(controllerId, new ProviderListener() {
					@Override
					public void onPlayPauseListenerCreated(PlayPauseListener listener) {
					}

					@Override
					public void removeOnPlayPauseListener() {						
					}

					@Override
					public void onProviderAttempt() {						
					}

					@Override
					public void onProviderFailure() {						
					}

					@Override
					public void onProviderImpression() {						
					}

					@Override
					public void onProviderFinished() {						
					}

					@Override
					public void onExpand(Properties properties, String url) {						
					}					
				});
				
				if ("ASAdColony".equals(adapterName)) {
					final String adColonyAppId = adapterConfig.optString("appId");
					final JSONArray zoneIds = adapterConfig.optJSONArray("zoneIds");
					
					// Only a missing or non-array zoneIds skips the entry; an empty array still
					// goes through.
					if (zoneIds == null) {
						EvriRiaLog.d(LOG_TAG, "Cannot instantiate " + adapterName + " because zone ID list is empty");
						continue outerloop;
					}
					
					// The placement is built with JSONObject, so values are escaped. The result
					// has the shape
					// {"adMarkup":{"ASAdColony":{"AdColonyAppID":…,"AdColonyZoneIDs":[…]}}}, the
					// same layout the other branches write as text templates.
					try {
						JSONObject adColonyConfig = new JSONObject();
						adColonyConfig.put("AdColonyAppID", adColonyAppId);
						adColonyConfig.put("AdColonyZoneIDs", zoneIds);
						
						JSONObject asAdColonyMarkup = new JSONObject();
						asAdColonyMarkup.put("ASAdColony", adColonyConfig);					
						
						JSONObject placementObject = new JSONObject();
						placementObject.put("adMarkup", asAdColonyMarkup);					
						
						EvriRiaLog.v(LOG_TAG, "Placement JSON is: " + placementObject);					
						Placement placement = new Placement(placementObject.toString());
						
						properties.put("providerAd", new ThirdPartyProviderAd(placement));
						properties.setProperty("preinit", "true");
													
						// Each provider gets its own shallow copy of the bag: Properties.clone
						// copies the table, but not the objects stored in it.
						final Properties finalProperties = (Properties)properties.clone();
						// This provider alone is created through runOnUiThread; the other three
						// are created on new background threads.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									ASAdColonyInterstitialProvider.getInstance(finalProperties);
								} catch (Exception ex) {
									EvriRiaLog.d(LOG_TAG, "Error pre-initializing adapter " + adapterName + ": " + ex.getMessage());
								}							
							}
						});
						
					} catch (Exception e) {
						EvriRiaLog.d(LOG_TAG, "Error pre-initializing adapter " + adapterName + ": " + e.getMessage());
					}	
				} else if ("ASVungle".equals(adapterName)) {					
					// The appId goes into the JSON text verbatim through String.format; a missing
					// appId gives an empty string.
					String vungleJson = String.format(
						"{\n" +
						"    \"adMarkup\":{\n" +
						"        \"ASVungle\":{\n" +
						"            \"appId\":\"%s\"\n" +
						"        }\n" +
						"    }\n" +
						"}",
						adapterConfig.optString("appId")
					);
					EvriRiaLog.v(LOG_TAG, "Placement JSON is: " + vungleJson);
					// The Placement is constructed outside any try here, so an exception from it
					// leaves initAdapters. It ends the remaining loop through init's catch.
					Placement placement = new Placement(vungleJson);
					properties.put("providerAd", new ThirdPartyProviderAd(placement));
					properties.setProperty("preinit", "true");
					final Properties finalProperties = (Properties)properties.clone();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ASVungleInterstitialProvider.getInstance(finalProperties);
							} catch (Exception ex) {
								EvriRiaLog.d(LOG_TAG, "Error pre-initializing adapter " + adapterName + ": " + ex.getMessage());
							}
						}
					}).start();		
				} else if ("ASAppLovin".equals(adapterName)) {					
					String appLovinKey = adapterConfig.optString("key");
					JSONArray preloadSizes = adapterConfig.optJSONArray("preloadSizes");
					List<String> sizeList = new ArrayList<String>();
					// A missing preloadSizes array yields an empty list. Each entry is trimmed,
					// then passed to StringUtils.makeString with a comma separator; preloadTypes
					// below is handled the same way.
					if (preloadSizes != null) {
						for (int i2 = 0; i2 < preloadSizes.length(); i2++) {
							sizeList.add(preloadSizes.optString(i2).trim());
						}						
					}
					String preloadSizesString = StringUtils.makeString(sizeList, ",");	
					
					JSONArray preloadTypes = adapterConfig.optJSONArray("preloadTypes");
					List<String> typeList = new ArrayList<String>();
					if (preloadTypes != null) {
						for (int i2 = 0; i2 < preloadTypes.length(); i2++) {
							typeList.add(preloadTypes.optString(i2).trim());
						}						
					}
					String applovinPreloadTypes = StringUtils.makeString(typeList, ",");	
					
					// Sizes, types and key go in as quoted strings. verboseLogging defaults to
					// false and is formatted as a bare true or false, so it stays a JSON boolean.
					String appLovinPlacementJson = String.format(
						"{\n" +
						"    \"adMarkup\":{\n" +
						"        \"ASAppLovin\":{\n" +
						"            \"AppLovinSdkKey\":\"%s\",\n" +
						"            \"AppLovinPreloadSizes\":\"%s\",\n" +
						"            \"AppLovinPreloadTypes\":\"%s\",\n" +
						"            \"AppLovinVerboseLogging\":%s\n" +
						"        }\n" +
						"    }\n" +
						"}",
						appLovinKey,
						preloadSizesString,
						applovinPreloadTypes,
						adapterConfig.optBoolean("verboseLogging", false)
					);
					EvriRiaLog.v(LOG_TAG, "Placement JSON is: " + appLovinPlacementJson);
					Placement placement = new Placement(appLovinPlacementJson);
					properties.put("providerAd", new ThirdPartyProviderAd(placement));
					properties.setProperty("preinit", "true");
					final Properties finalProperties = (Properties)properties.clone();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ASAppLovinInterstitialProvider.getInstance(finalProperties);
							} catch (Exception ex) {
								EvriRiaLog.d(LOG_TAG, "Error pre-initializing adapter " + adapterName + ": " + ex.getMessage());
							}
						}
					}).start();	
				} else if ("ASChartboost".equals(adapterName)) {					
					// A missing appId or signature becomes an empty string through optString and
					// is placed into the template verbatim.
					String chartboostJson = String.format(
						"{\n" +
						"    \"adMarkup\":{\n" +
						"        \"ASChartboost\":{\n" +
						"            \"ChartboostAppId\":\"%s\",\n" +
						"            \"ChartboostAppSignature\":\"%s\"\n" +
						"        }\n" +
						"    }\n" +
						"}",
						adapterConfig.optString("appId"),
						adapterConfig.optString("signature")
					);
					EvriRiaLog.v(LOG_TAG, "Placement JSON is: " + chartboostJson);
					Placement placement = new Placement(chartboostJson);
					properties.put("providerAd", new ThirdPartyProviderAd(placement));
					properties.setProperty("preinit", "true");
					final Properties finalProperties = (Properties)properties.clone();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ASChartboostInterstitialProvider.getInstance(finalProperties);
							} catch (Exception ex) {
								EvriRiaLog.d(LOG_TAG, "Error pre-initializing adapter " + adapterName + ": " + ex.getMessage());
							}
						}
					}).start();	
				}
			}
		}		
	}

}
