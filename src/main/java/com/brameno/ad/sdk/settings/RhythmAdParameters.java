/*
 * Holds one ad's settings as public fields and live collections; the getters return the same maps
 * and list, not copies, so a change made through either is seen by every holder of this object.
 */
package com.brameno.ad.sdk.settings;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one ad: the app's pairs, the device values (sdkHashMap), the merged config
 * (configKeyValuePairs, macros replaced) and what the config parser takes out of it. Times are in
 * milliseconds.
 */
public final class RhythmAdParameters {
    /**
     * The ad that owns these settings, fixed at construction.
     */
    public final BrameNoAd mBrameNoAd;

    /**
     * Values are Objects. BrameNoAd.getValueFromConfig reads them with toString and gives "" for a
     * missing key.
     */
    public HashMap<String, Object> configKeyValuePairs = new HashMap<>();
    public HashMap<String, String> appHashMap = new HashMap<>();
    public HashMap<String, String> sdkHashMap = new HashMap<>();
    public HashMap<String, String> uiHashMap = new HashMap<>();
    public HashMap<String, ArrayList<Tracking>> trackingHashMap = new HashMap<>();
    /**
     * BrameNoAd tries these ad sources in list order by mediationIndex. An empty list gives NO_AD
     * at once.
     */
    public ArrayList<AdMediation> adMediationUrls = new ArrayList<>();
    public HashMap<String, HashMap<String, Headers>> vastTrackingHeaders = new HashMap<>();

    public String masterConfigUrl;
    public String appConfigUrl;
    public String masterConfigJsonstring;
    public String appConfigJsonString;
    public String vpaidTemplateUrl;
    public String customVpaidUrl;
    public String vastVpaidJs;
    public String trackingUrl;
    public String iframeTrackingDelegateUrl;
    public String adType;
    public String animationDisplay;
    /** The config's "fullscreen" value as given; isFullscreen() reads it. */
    public String isFullscreen;

    public double configVersion;
    public double adRequestTimeOut;
    public double nextConfigRequestTimeInterval;
    public int tapExpireTime;
    public int wrapperLevels;

    public RhythmAdParameters(BrameNoAd brameNoAd) {
        mBrameNoAd = brameNoAd;
    }

    /**
     * Turns null into "" and leaves any other string as it is.
     */
    public static String getValidString(String value) {
        return value == null ? "" : value;
    }

    /** Device values with no value yet are given "", so their macros are replaced by nothing. */
    public static void initializeHashMap(HashMap<String, String> sdkHashMap) {
        // Only null values are rewritten, through setValue on the entry. No key is added or
        // removed, so the map can be changed in place while it is iterated.
        for (Map.Entry<String, String> entry : sdkHashMap.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue("");
            }
        }
    }

    public boolean isFullscreen() {
        // BrameNoAd.startAd uses this to choose between the full-screen activity and showing the
        // ad in its own view.
        return Util.parseBooleanValue(isFullscreen);
    }

    public HashMap<String, String> getAppHashMap() {
        return appHashMap;
    }

    public HashMap<String, String> getUiHashMap() {
        return uiHashMap;
    }

    public HashMap<String, ArrayList<Tracking>> getTrackingHashMap() {
        return trackingHashMap;
    }

    public ArrayList<AdMediation> getAdMediationUrls() {
        return adMediationUrls;
    }

    /**
     * Replaces the whole map, so code still holding the old map sees no later changes. The
     * two-argument form below adds to the current map instead.
     */
    public void setConfigKeyValuePairs(HashMap<String, Object> pairs) {
        configKeyValuePairs = pairs;
    }

    public void setConfigKeyValuePairs(String key, Object value) {
        configKeyValuePairs.put(key, value);
    }
}
