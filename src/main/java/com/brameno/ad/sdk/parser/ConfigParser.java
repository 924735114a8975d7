/*
 * Parses JSON config strings in two stages, first a master config and then an app-level config.
 * When a string's configFormatVersion is "1.0", its top-level keys are copied into
 * RhythmAdParameters. On the first such pass the parser switches to app level and stores
 * appConfigUrl with its macros resolved. It then either re-parses the stored app config JSON or
 * asks ServerConfigAPI to fetch it. At app level, settings are parsed by RhythmConfigHelper, and
 * any failure is reported and surfaces as NETWORK_ERROR through configError.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.Util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigParser {

    /**
     * Starts false and is only ever set to true here, so every call after the first versioned
     * parse takes the app-level branches.
     */
    private boolean isApplevel = false;
    private RhythmConfigHelper rhythmConfigMacroHelper;
    private RhythmAdParameters rhythmAdParameters = null;
    ServerConfigAPI serverConfigAPI = null;

    public void parseConfig(String configFeedURLString) {
        try {
            // The helper is rebuilt on every call, including the recursive one, from the same
            // parameters object.
            rhythmConfigMacroHelper = new RhythmConfigHelper(rhythmAdParameters, this);
            JSONObject configJson = null;

            // When Util.isNull accepts the string, configJson stays null and the version stays
            // empty, so the call falls to the app-level branch or to configNotLoaded.
            if (!Util.isNull(configFeedURLString)) {
                configJson = new JSONObject(configFeedURLString);
            }

            String configFormatVersion = "";

            if (configJson != null && configJson.has("configFormatVersion")) {
                configFormatVersion = configJson.getString("configFormatVersion");
            }

            // The version match ignores case, so "1.0" is the only accepted value.
            if (!Util.isNull(configFormatVersion) && configFormatVersion.equalsIgnoreCase("1.0")) {
                parseConfigJson(configFeedURLString);

                if (!isApplevel) {
                    // The flag is set before the recursive parse below, so that inner call takes
                    // the app-level else branch and parses key-value pairs.
                    isApplevel = true;

                    if (rhythmConfigMacroHelper != null) {
                        rhythmConfigMacroHelper.initValues();

                        // if app config url present in master config, store it with its macros replaced.
                        String appConfigUrlMacroString = rhythmConfigMacroHelper.getValue("appConfigUrl");

                        if (!Util.isNull(appConfigUrlMacroString)) {
                            String appConfigUrlString = rhythmConfigMacroHelper.getAppConfigUrlMacroReplaced(appConfigUrlMacroString);
                            rhythmConfigMacroHelper.rhythmAdParameters.appConfigUrl = appConfigUrlString;
                        }
                    }

                    if (rhythmAdParameters != null && Util.isNull(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString))) {
                        // if app config json is not present, try to fetch it from appConfigUrl
                        if (serverConfigAPI != null) {
                            // Sets the fetcher to app level before requesting the app config from
                            // the resolved appConfigUrl.
                            serverConfigAPI.isAppLevel = true;
                            String appConfigUrl = RhythmAdParameters.getValidString(serverConfigAPI.rhythmAdParameters.appConfigUrl);
                            serverConfigAPI.requestServerConfig(serverConfigAPI.rhythmServerConfigInterface, appConfigUrl, false);
                        }
                    } else if (rhythmAdParameters != null) {
                        // parse the app config json if it is available.
                        String appConfigJsonString = RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString);
                        parseConfig(appConfigJsonString);
                    }
                } else {
                    // both master and app config json are available.
                    parseConfigKeyValuePair();
                }
            } else if (isApplevel) {
                //there is no config version format
                parseConfigKeyValuePair();
            } else {
                configNotLoaded();
            }
        } catch (Exception e) {
            // This catches malformed JSON as well as any other failure, reports it to the ad when
            // one is attached, and then signals that no config was loaded.
            if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            configNotLoaded();
        }
    }

    private void parseConfigJson(String configFeedURLString) throws JSONException {
        if (!Util.isNull(configFeedURLString)) {
            JSONObject configJson = new JSONObject(configFeedURLString);

            Iterator iter = configJson.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();

                // The has() check filters keys whose value is JSON null, because has() returns
                // false for them.
                if (configJson.has(key)) {
                    Object objKeyValue = configJson.get(key);

                    if (rhythmAdParameters != null) {
                        rhythmAdParameters.setConfigKeyValuePairs(key, objKeyValue);
                    }
                }
            }
        }
    }

    /**
     * JSON errors and all other exceptions are handled the same way: they are reported, then
     * configNotLoaded is called.
     */
    private void parseConfigKeyValuePair() {
        try {
            if (rhythmConfigMacroHelper != null) {
                rhythmConfigMacroHelper.parseConfigSettings();
            }
        } catch (JSONException e) {
            if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            configNotLoaded();
        } catch (Exception e) {
            if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                rhythmAdParameters.mBrameNoAd.reportException(e);
            }
            configNotLoaded();
        }
    }

    private void configNotLoaded() {
        if (serverConfigAPI != null) {
            // Every failure is reported as NETWORK_ERROR, whatever its real cause.
            serverConfigAPI.rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR);
        }
    }

    public ConfigParser(ServerConfigAPI serverConfigAPI, RhythmAdParameters rhythmAdParameters) {
        this.serverConfigAPI = serverConfigAPI;
        this.rhythmAdParameters = rhythmAdParameters;
    }

}
