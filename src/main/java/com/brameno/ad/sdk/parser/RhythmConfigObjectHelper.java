/*
 * Reads JSON-encoded values from the shared config map and turns them into typed settings on the
 * same RhythmAdParameters object. These settings are the ad type for the configured placement,
 * tracking entries grouped by event, the mediation URL list with its animation display and
 * per-type defaults, and VAST tracking headers per host. Every config lookup goes through
 * getValue, which yields "" for a missing key. setAdMediation depends on the ad type, so it
 * resolves one through setAdType when none is set. It then merges that type's defaults into the
 * config map before reading "adMediation". Some JSON errors are reported through mBrameNoAd, while
 * others propagate to the caller.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class For ConfigParser
 */
public final class RhythmConfigObjectHelper {
    /**
     * Holds config values copied by setUiHashMap, keyed by the same config key they were read
     * from.
     */
    HashMap<String, String> uiHashMap = new HashMap<String, String>();
    RhythmAdParameters rhythmAdParameters = null;
    RhythmConfigHelper rhythmConfigHelper = null;
    /**
     * Same map instance as rhythmAdParameters.configKeyValuePairs, assigned by reference, so
     * defaults written here are seen by anything reading through rhythmAdParameters.
     */
    private HashMap<String, Object> configKeyValuePairs;

    public RhythmConfigObjectHelper(RhythmConfigHelper rhythmConfigHelper, RhythmAdParameters rhythmAdParameters) {
        this.rhythmAdParameters = rhythmAdParameters;
        this.rhythmConfigHelper = rhythmConfigHelper;
        // The constructor dereferences rhythmAdParameters, so passing null throws
        // NullPointerException here.
        this.configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
    }

    /**
     * Parses "adMediationTypes" as an object whose keys are mediation types, each holding a
     * "placement" array. Any type whose array lists the configured placement is written to
     * rhythmAdParameters.adType. Each match overwrites the last, so if a placement appears under
     * two types, the one the key iterator visits last wins.
     */
    final void setAdType() throws JSONException {

        // get adMediationTypes from config
        String adMediationTypes = getValue("adMediationTypes");

        if (!Util.isNull(adMediationTypes)) {
            JSONObject jsonadmediationtypes = new JSONObject(adMediationTypes);

            Iterator<String> iterator = jsonadmediationtypes.keys();
            while (iterator.hasNext()) {
                // getting the adMediation key
                String adMediationKey = iterator.next();
                // Throws JSONException if a type's value is not an object, which aborts the whole
                // scan and propagates to the caller.
                JSONObject jsonAdKeys = jsonadmediationtypes.getJSONObject(adMediationKey);

                if (Util.jsonHasArray(jsonAdKeys, "placement")) {
                    JSONArray jsonPlacements = jsonAdKeys
                            .getJSONArray("placement");

                    // Empty placement arrays are skipped, so a type listing no placements can
                    // never be selected.
                    if ((!Util.isNull(adMediationKey)) && jsonPlacements != null && jsonPlacements.length() > 0) {
                        setAdType(adMediationKey, jsonPlacements);
                    }
                }
            }
        }
        new StringBuilder("Ad Type : ").append(RhythmAdParameters.getValidString(rhythmAdParameters.adType));
    }

    /**
     * Extracts the corresponding mediation type for the placement and sets it to
     * RhythmAdParam obj
     *
     * @param adType         - mediation type
     * @param jsonPlacements - placements of that mediation type
     * @throws JSONException
     */
    private void setAdType(String adType, JSONArray jsonPlacements) throws JSONException {
        // Without a "placement" entry in the config map nothing can match, and adType keeps
        // whatever value it already had.
        if (configKeyValuePairs.get("placement") != null) {
            String placement = configKeyValuePairs.get("placement").toString().trim();

            for (int i = 0; i < jsonPlacements.length(); i++) {
                // Only the configured value is trimmed and the comparison ignores case: config "
                // Banner " matches "banner", but config "banner" does not match " banner".
                if (jsonPlacements.getString(i).equalsIgnoreCase(placement)) {
                    rhythmAdParameters.adType = adType;
                }
            }
        }
    }

    /**
     * trackingLevel is both the config key holding a JSON array of tracking objects and the level
     * stamped on each resulting Tracking. Each object with a url is appended, once per name in its
     * "event" array, to the list stored for that event. Repeated calls with different levels
     * therefore accumulate in the same map. JSON errors are reported rather than thrown and stop
     * processing of the remaining entries.
     */
    final void setTracking(final String trackingLevel) {

        String tracking = getValue(trackingLevel);

        if (!Util.isNull(tracking)) {

            Tracking trackingObject;
            String url;

            try {

                JSONArray jsonTrackingArray = new JSONArray(tracking);

                if (jsonTrackingArray.length() > 0) {

                    for (int i = 0; i < jsonTrackingArray.length(); i++) {
                        JSONObject jsonTrackingObject = jsonTrackingArray
                                .getJSONObject(i);

                        if (jsonTrackingObject != null) {

                            // A new Tracking is created for each array element; an element with no
                            // "url" key is dropped without being stored.
                            trackingObject = new Tracking();

                            if (jsonTrackingObject.has("name")) {
                                trackingObject.name = jsonTrackingObject
                                        .getString("name");
                            }

                            if (jsonTrackingObject.has("url")) {
                                url = jsonTrackingObject
                                        .getString("url");

                                // post and post_data are copied as soon as a url key exists,
                                // before the url itself is checked below.
                                if (jsonTrackingObject.has("post")) {
                                    trackingObject.post = jsonTrackingObject
                                            .getString("post");

                                }
                                if (jsonTrackingObject.has("post_data")) {
                                    trackingObject.post_data = jsonTrackingObject
                                            .getString("post_data");
                                }
                                if (!Util.isNull(url)) {
                                    if (jsonTrackingObject.has("type")) {
                                        trackingObject.type = jsonTrackingObject
                                                .getString("type");
                                    }
                                    trackingObject.url = url;
                                    trackingObject.trackingLevel = trackingLevel;

                                    if (jsonTrackingObject
                                            .has("timeIntervalSec")) {
                                        trackingObject.timeInterval = jsonTrackingObject
                                                .getString("timeIntervalSec");
                                    }

                                    if (jsonTrackingObject.has("headers")) {
                                        JSONObject jsonTrackingHeaders = jsonTrackingObject
                                                .getJSONObject("headers");
                                        if (jsonTrackingHeaders != null) {
                                            trackingObject.headers = getHeaders(jsonTrackingHeaders);
                                        }
                                    }

                                    new StringBuilder("Tracking timeInterval  : ").append(trackingObject.timeInterval);
                                    new StringBuilder("Tracking headers  : ").append(trackingObject.headers);
                                    new StringBuilder("Tracking type  : ").append(trackingObject.type);
                                    new StringBuilder("Tracking level  : ").append(trackingObject.trackingLevel);

                                    // Without an "event" array the built object is not stored
                                    // anywhere and is discarded.
                                    if (Util.jsonHasArray(jsonTrackingObject, "event")) {
                                        JSONArray jsonEventArray = jsonTrackingObject
                                                .getJSONArray("event");

                                        // The same Tracking instance goes into every event's list,
                                        // and its event field is rewritten each pass. With events
                                        // ["start","complete"], both lists hold one object whose
                                        // event is "complete".
                                        for (int j = 0; j < jsonEventArray.length(); j++) {
                                            String eventName = jsonEventArray.getString(j);
                                            trackingObject.event = eventName;

                                            HashMap<String, ArrayList<Tracking>> trackingHashMap = rhythmAdParameters
                                                    .getTrackingHashMap();
                                            // A fresh list is used only for an event seen for the
                                            // first time; otherwise the stored list is appended to
                                            // in place.
                                            ArrayList<Tracking> trackingData = new ArrayList<Tracking>();

                                            if (trackingHashMap.containsKey(eventName)) {
                                                trackingData = trackingHashMap
                                                        .get(eventName);

                                            }
                                            trackingData.add(trackingObject);

                                            if (trackingData == null) {
                                                rhythmAdParameters.trackingHashMap = new HashMap<>();
                                            }
                                            rhythmAdParameters.trackingHashMap.put(eventName,
                                                    trackingData);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                new StringBuilder("setTracking json exception: ").append(e);
                // Both checks are needed before reporting, since an exception can be caught even
                // when no reporting object was attached.
                if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                    rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), e);
                }
            }
        }
    }

    /**
     * Resolves the ad type if needed and records its animationDisplay. It then applies the type's
     * defaults and finally builds adMediationUrls from the array stored under that type in
     * "adMediation". JSON errors in the animationDisplay step are reported, while errors parsing
     * "adMediation" propagate to the caller.
     */
    final void setAdMediation() throws JSONException {
        ArrayList<AdMediation> adMediationList = new ArrayList<AdMediation>();
        AdMediation adMediation;

        String adType = "";

        // setAdType runs only when no valid type is present, so an adType set earlier by the
        // caller is kept.
        if (Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.adType))) {
            setAdType();
        }
        adType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
        try {
            // AnimationDisplay Check
            String animationDisplay = "";
            String mediationType = RhythmAdParameters.getValidString(rhythmAdParameters.adType);
            String adMediationTypes = getValue("adMediationTypes");

            if (!Util.isNull(adMediationTypes)) {
                JSONObject jsonAdMediationTypes = new JSONObject(adMediationTypes);

                if (jsonAdMediationTypes.has(mediationType)) {
                    JSONObject jsonMediationType = jsonAdMediationTypes.getJSONObject(mediationType);

                    if (jsonMediationType != null
                            && jsonMediationType.has("animationDisplay")) {
                        animationDisplay = jsonMediationType
                                .getString("animationDisplay");
                    }
                }
            }
            // Assigned "" when the type has no animationDisplay, so an earlier value is cleared
            // rather than kept; a JSONException raised before this line leaves it unchanged.
            rhythmAdParameters.animationDisplay = animationDisplay;

        } catch (JSONException e) {
            new StringBuilder("setAnimationDisplay json exception: ").append(e);
            if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), e);
            }
        }

        // Defaults are written into the same map getValue reads. Running this first lets a type's
        // defaults supply keys read afterwards, including "adMediation", when the app did not set
        // them.
        setMediationTypeDefaults();

        String adMediations = getValue("adMediation");

        if (!Util.isNull(adMediations)) {

            JSONObject jsonAdMediations = new JSONObject(adMediations);
            JSONArray jsonMediationArray;

            // With an empty ad type adMediationUrls is left untouched.
            if (!Util.isNull(adType)) {

                // If the type has no array under "adMediation", an empty list is still assigned
                // below, replacing any earlier list.
                if (Util.jsonHasArray(jsonAdMediations, adType)) {
                    jsonMediationArray = jsonAdMediations.getJSONArray(adType);

                    for (int i = 0; i < jsonMediationArray.length(); i++) {
                        adMediation = new AdMediation();

                        JSONObject jsonUrlObject = jsonMediationArray.getJSONObject(i);
                        if (jsonUrlObject != null) {

                            if (jsonUrlObject.has("name")) {
                                adMediation.name = jsonUrlObject.getString("name");
                            }
                            if (jsonUrlObject.has("url")) {
                                adMediation.url = jsonUrlObject.getString("url");
                                new StringBuilder("AdMediation url macro replaced: ").append(adMediation.url);
                            }

                            if (jsonUrlObject.has("headers")) {
                                JSONObject jsonAdmediationHeader = jsonUrlObject
                                        .getJSONObject("headers");
                                if (jsonAdmediationHeader != null) {
                                    adMediation.headers = getHeaders(jsonAdmediationHeader);

                                    new StringBuilder("AdMediation headers: ").append(adMediation.headers);
                                }
                            }
                        }
                        // One AdMediation is appended per array element, even one lacking name or
                        // url, so the list length equals the array length.
                        adMediationList.add(adMediation);
                    }
                }
                rhythmAdParameters.adMediationUrls = adMediationList;
            }
            new StringBuilder("AdMediationUrls : ").append(rhythmAdParameters.getAdMediationUrls().toString());
        }

    }

    /**
     * Copies entries of the current type's "defaults" object into the config map. Keys found in
     * the app's map are skipped, as are values flagged by Util.isNull. Other keys overwrite
     * whatever the config map already held. Afterwards "fullscreen" is copied from the map into
     * rhythmAdParameters, and JSON errors are reported rather than thrown.
     */
    private void setMediationTypeDefaults() {
        JSONObject jsonDefaults;

        try {
            String mediationType = RhythmAdParameters
                    .getValidString(rhythmAdParameters.adType);
            String adMediationTypes = getValue("adMediationTypes");

            if (!Util.isNull(adMediationTypes)) {
                JSONObject jsonAdMediationTypes = new JSONObject(adMediationTypes);

                if (jsonAdMediationTypes.has(mediationType)) {
                    JSONObject jsonMediationType = jsonAdMediationTypes.getJSONObject(mediationType);

                    if (jsonMediationType != null && jsonMediationType.has("defaults")) {

                        jsonDefaults = jsonMediationType.getJSONObject("defaults");

                        Iterator<String> iterator = jsonDefaults.keys();
                        String key;
                        String value;

                        while (iterator.hasNext()) {
                            key = iterator.next();
                            value = jsonDefaults.getString(key);

                            // defaults never override values set by the app
                            if ((!Util.isNull(value))
                                    && !(rhythmAdParameters.getAppHashMap().containsKey(key))) {
                                configKeyValuePairs.put(key, value);
                            }

                        }
                    }
                }
            }

            // Runs whether or not any defaults were applied, so a fullscreen value from any source
            // in the map is used.
            if (configKeyValuePairs.containsKey("fullscreen")) {
                String fullscreen = configKeyValuePairs.get("fullscreen")
                        .toString();
                rhythmAdParameters.isFullscreen = fullscreen;

                new StringBuilder("fullscreen: ").append(rhythmAdParameters.isFullscreen());
            }

        } catch (JSONException e) {
            new StringBuilder("setMediationTypeDefaults json exception: ").append(e);
            if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(Thread.currentThread(), e);
            }
        }

    }

    /**
     * Parses the configkeyValuePairs and assigns the vasttrackingheader extracted
     *
     * @throws JSONException
     */

    final void setVastTrackingHeaders() throws JSONException {
        // Reads "vastTrackingHeaders" as an object mapping keys to arrays of {host, headers}
        // entries and produces a map from each key to its hosts' Headers. An entry lands in the
        // host map only when it has a host and a headers value not flagged by Util.isNull. The
        // headers string is parsed again as a JSON object. JSON errors propagate to the caller.
        HashMap<String, HashMap<String, Headers>> vastTrackingMap = new HashMap<String, HashMap<String, Headers>>();
        String vastTrackingHeadersFromConfig = getValue("vastTrackingHeaders");
        JSONObject VastTrackingHeadersmacro = new JSONObject();
        if (!Util.isNull(vastTrackingHeadersFromConfig)) {

            JSONObject jsonVastTrackingHeaderObj = new JSONObject(vastTrackingHeadersFromConfig);
            Iterator<String> iterator = jsonVastTrackingHeaderObj.keys();

            while (iterator.hasNext()) {
                String vastTrackingHeaderKey = iterator.next();

                if (Util.jsonHasArray(jsonVastTrackingHeaderObj, vastTrackingHeaderKey)) {
                    HashMap<String, Headers> hostHeaderMap = new HashMap<String, Headers>();

                    JSONArray vastTrackingHeaderArray = jsonVastTrackingHeaderObj
                            .getJSONArray(vastTrackingHeaderKey);
                    JSONArray arrayMacro=new JSONArray();
                    for (int i = 0; i < vastTrackingHeaderArray.length(); i++) {

                       JSONObject jsonMacro=new  JSONObject();
                        JSONObject vastTrackingUrlObject = vastTrackingHeaderArray
                                .getJSONObject(i);
                        if (vastTrackingUrlObject != null) {
                            Headers headerObj = new Headers();
                            if (vastTrackingUrlObject.has("host")) {
                                String hostUrl = vastTrackingUrlObject
                                        .getString("host");
                                headerObj.host = hostUrl;

                                if (vastTrackingUrlObject
                                        .has("headers")) {
                                    String trackingheader = vastTrackingUrlObject
                                            .getString("headers");

                                    if (!Util.isNull(trackingheader)) {

                                        JSONObject jsonTrackingHeader = new JSONObject(trackingheader);
                                        HashMap<String, String> headerValue = getHeaders(jsonTrackingHeader);
                                        headerObj.vastTrackingHeaders = headerValue;
                                        // A host repeated within one key's array is stored once,
                                        // with the later entry replacing the earlier one.
                                        hostHeaderMap.put(hostUrl, headerObj);

                                    }
                                }
                                // The host is recorded even when no headers were found;
                                // JSONObject.put with a null value removes the key, so such an
                                // entry carries only "host".
                                jsonMacro.put("host", hostUrl);
                                jsonMacro.put("headers",headerObj.vastTrackingHeaders);
                                arrayMacro.put(jsonMacro);
                            }
                        }

                    }
                    // A key whose array yields no usable entries still maps to an empty host map.
                    vastTrackingMap.put(vastTrackingHeaderKey,
                            hostHeaderMap);
                    VastTrackingHeadersmacro.put(vastTrackingHeaderKey, arrayMacro);

                }
            }
            // Assigned only when the config holds "vastTrackingHeaders"; otherwise the previous
            // value stays in place.
            rhythmAdParameters.vastTrackingHeaders = vastTrackingMap;
        }
        new StringBuilder("vastTrackingHeaders Macro Replaced : ").append(rhythmAdParameters.vastTrackingHeaders.toString());


    }

    /**
     * Converts the headers JSONObject to a HashMap
     *
     * @param jsonheaderObj
     * @return the header names mapped to their values
     * @throws JSONException
     */
    private static HashMap<String, String> getHeaders(JSONObject jsonheaderObj)
            throws JSONException {
        // Copies each key of the headers object with its value read by getString. A failure on any
        // key propagates, so no partial map is returned.
        HashMap<String, String> headerValue = new HashMap<String, String>();
        Iterator<String> headerIterator = jsonheaderObj.keys();

        String headerKey = "";
        while (headerIterator.hasNext()) {
            headerKey = headerIterator.next();
            headerValue.put(headerKey,
                    jsonheaderObj.getString(headerKey));

        }
        return headerValue;
    }

    /**
     * Returns "" for a missing key or a null map value and otherwise the value's toString(). A
     * JSON object stored in the map comes back as JSON text, which the callers parse again.
     */
    final String getValue(String key) {
        Object val = configKeyValuePairs.get(key);

        return ((val != null) ? val.toString() : "");
    }

    /**
     * Stores the value only when Util.isNull does not flag it; in that case an existing entry for
     * the key is left as it was.
     */
    final void setUiHashMap(String key) throws JSONException {
        String value = getValue(key);

        if (!Util.isNull(value)) {
            uiHashMap.put(key, value);
        }
    }

}
