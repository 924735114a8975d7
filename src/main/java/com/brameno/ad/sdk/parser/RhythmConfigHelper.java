/*
 * Builds the final ad configuration. SDK values, app-developer settings, JSON defaults and
 * variables are merged into one shared key-value map. Bracketed macros such as [key] are then
 * replaced in the strings held in that map, and the results are copied into RhythmAdParameters as
 * typed fields and a UI map before the server-config listener receives them. Every stage reads and
 * writes configKeyValuePairs, so the stage order in parseConfigSettings decides which source wins.
 * getMacroReplacedInTrackingUrl reuses the same replacement logic on a shallow copy of the map
 * with extra pairs added.
 */
package com.brameno.ad.sdk.parser;

import android.text.TextUtils;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class responsible for replacement of macros in the config settings
 */
public final class RhythmConfigHelper {

  /**
   * Source of the config, app and SDK maps and target of the parsed results; errors are reported
   * through its mBrameNoAd when that is set.
   */
  RhythmAdParameters rhythmAdParameters = null;

  /**
   * Working map shared by every stage; values may be Strings or JSONObject/JSONArray instances, as
   * the type checks in replaceTopLevelValue expect, and getValue returns their text form.
   */
  private HashMap<String, Object> configKeyValuePairs;
  private HashMap<String, String> appHashMap = new HashMap<String, String>();
  /**
   * The key-set fields are bound in initValues as live views, so they follow puts and removals on
   * the map they were taken from.
   */
  private Set<String> appHashMapKeySet;
  private HashMap<String, String> sdkHashMap = new HashMap<String, String>();
  private Set<String> sdkHashMapKeySet;

  /**
   * Macro name to replacement, used while one adMediation entry is processed; filled from
   * deviceType and valueMapping and read by getMacroReplaced only while useValueMappedHashMap is
   * true.
   */
  private HashMap<String, String> valueMappedUserAndSdKHashMap = new HashMap<String, String>();
  private boolean useValueMappedHashMap = false;

  private RhythmConfigObjectHelper rhythmConfigObjectHelper = null;

  private Set<String> configKeyValuePairsSet;

  /**
   * Names of VPAID event macros that getMacroReplaced leaves in place; filled by
   * parseConfigSettings.
   */
  private ArrayList<String> vpaidEventMacros = new ArrayList<String>();

  /**
   * Dereferenced by rhythmRhythmAdParametersConfigComplete, so parseConfigSettings needs the
   * two-argument constructor; the one-argument constructor leaves this null.
   */
  private ConfigParser configParser = null;

  public RhythmConfigHelper(RhythmAdParameters pRhythmAdParameters) {
    rhythmAdParameters = pRhythmAdParameters;
  }

  public RhythmConfigHelper(RhythmAdParameters pRhythmAdParameters, ConfigParser pConfigParser) {
    rhythmAdParameters = pRhythmAdParameters;
    configParser = pConfigParser;
  }

  /**
   * Rebinds the working maps and key views from rhythmAdParameters and creates a fresh
   * RhythmConfigObjectHelper bound to this helper; parseConfigSettings and
   * getMacroReplacedInTrackingUrl call it first because every lookup depends on these fields.
   */
  protected final void initValues() {
    configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
    appHashMap = rhythmAdParameters.getAppHashMap();
    RhythmAdParameters.initializeHashMap(rhythmAdParameters.sdkHashMap);
    sdkHashMap = rhythmAdParameters.sdkHashMap;
    configKeyValuePairsSet = configKeyValuePairs.keySet();
    appHashMapKeySet = appHashMap.keySet();
    sdkHashMapKeySet = sdkHashMap.keySet();
    rhythmConfigObjectHelper = new RhythmConfigObjectHelper(this, rhythmAdParameters);
  }

  /**
   * Parses the copy of Json response from app developer and replace with the previously defined sdk
   * level macros
   */
  private void addAppSettings() throws JSONException {
    // Locked keys keep the value that is already present in the config
    String appSettingsLockedKeys = getValue("lockedKeys");

    JSONObject lockedKeysJsonObject = null;
    if (!Util.isNull(appSettingsLockedKeys)) {
      lockedKeysJsonObject = new JSONObject(appSettingsLockedKeys);
    }

    // Each app key is validated first; a value that fails its format check is skipped entirely,
    // leaving whatever the SDK or config supplied. Keys without a case below pass unchecked.
    for (String key : appHashMapKeySet) {
      String value = appHashMap.get(key);
      boolean regexFormat = true;
      switch (key) {
        case "fullscreen":
        case "closeDisplayButtonVisible":
        case "skipButtonVisible":
        case "countDownTimerVisible":
        case "allowDeviceBackButtonPress":
          // Pattern.matches needs the whole value to match and is case-sensitive: "yes", "false"
          // and "50%" pass, while "Yes" or "50 px" fail.
          regexFormat = doesMatch("(\\d+(%|px)|true|false|yes|no)", value);
          break;
        case "closeDisplayButtonPosition":
        case "skipButtonPosition":
        case "countDownTimerPosition":
          String positionRegex = "(\\d+(%|px))";
          String values = "(right|top|left|bottom)";
          // The value must be a JSON object whose keys are sides and whose values are sizes;
          // {"right":"10px","top":"5%"} passes, {"center":"10px"} fails.
          regexFormat = isValidJson(value, positionRegex, values);
          break;
        case "closeDisplayButtonSize":
        case "skipButtonSize":
        case "countDownTimerSize":
          String positionSize = "(\\d+(px))";
          String size = "(width|height)";
          // Sizes accept only pixels: {"width":"20px"} passes, {"width":"20%"} fails.
          regexFormat = isValidJson(value, positionSize, size);
          break;
      }

      new StringBuilder(" ===========app developer=====  ").append(key).append(" is valid ")
          .append(regexFormat);
      if (regexFormat) {
        String tempValue = "";
        String finalValue;
        // tempValue is the value already stored from SDK settings or config; a stored JSON value
        // compares as its text.
        if (configKeyValuePairs.containsKey(key)) {
          tempValue = configKeyValuePairs.get(key).toString();
        }

        //Check if app dev has set a lock on this key
        boolean lockKey = false;
        // A key counts as locked only when lockedKeys maps it to exactly "yes".
        if (lockedKeysJsonObject != null && lockedKeysJsonObject.has(key)) {
          lockKey = lockedKeysJsonObject.getString(key).equals("yes");
        }
        // Keep an existing value when the app value is empty or the key is locked
        if (!Util.isNull(tempValue.trim()) && (Util.isNull(tempValue.trim()) || Util
            .isNull(value) || lockKey)) {
          continue;
        }
        // Visibility flags resolve to "true" or "false", and false wins if either the app or the
        // stored value matches false, no or a size. App "yes" with stored "no" gives "false"; app
        // "yes" with nothing stored gives "true"; app "10px" gives "false".
        if (key.equals("closeDisplayButtonVisible")
            || key.equals("skipButtonVisible")
            || key.equals("countDownTimerVisible")
            || key.equals("allowDeviceBackButtonPress")) {
          String falseValueReg = "(\\d+(%|px)|false|no)";
          if (!doesMatch(falseValueReg, value) && !doesMatch(falseValueReg, tempValue)) {
            finalValue = "true";
          } else {
            finalValue = "false";
          }

          new StringBuilder(" =========== value priority================ ").append(falseValueReg)
              .append(" , ").append(value);
        } else {
          finalValue = value;
        }

        // Overwrites the SDK value, which is how app settings take priority unless locked.
        configKeyValuePairs.put(key, finalValue);
      }
    }
  }

  /**
   * True only when every key matches values and every value matches positionRegex. An empty object
   * passes; empty input gives false, and unparsable JSON is reported and also gives false.
   */
  private boolean isValidJson(String arg, String positionRegex, String values) {
    if (Util.isNull(arg)) {
      return false;
    }
    try {
      JSONObject jsonObject = new JSONObject(arg);
      Iterator<String> keys = jsonObject.keys();
      boolean isMatch = true;
      if (keys != null) {
        while (keys.hasNext()) {
          String key = keys.next();
          String value = jsonObject.getString(key);
          // Key and value are checked alternately and the loop stops at the first mismatch, so
          // isMatch holds the final answer.
          if (isMatch) {
            isMatch = doesMatch(values, key);
          } else {
            break;
          }
          if (isMatch) {
            isMatch = doesMatch(positionRegex, value);
          } else {
            break;
          }
        }
        return isMatch;
      }
      return true;
    } catch (JSONException e) {
      if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
        rhythmAdParameters.mBrameNoAd.reportException(e);
      }
    }
    return false;
  }

  /**
   * Parses the previous config settings fetched from config server & replace it with the dynamic
   * content fetched from ad server response
   */
  private void replaceMacrosInConfigSettings()
      throws JSONException {
    String key;
    Object objectMacro;
    // Writes go back only through replaceTopLevelValue, which overwrites keys that already exist,
    // so this iteration over the key view is not disturbed by them.
    for (String temp : configKeyValuePairsSet) {
      key = temp;
      if ((key.equals("variables")) || (key
          .equals("lockedKeys"))) {
        //No need to replace the [variables] key because those macros
        // are already validated and replaced in addVariables() method
        continue;
      }
      // The variables JSON is reparsed for each key; a key that is also a variable name keeps the
      // text addVariables stored for it.
      boolean isAvailable = false;
      String variableValues = getValue("variables");
      if (!Util.isNull(variableValues)) {
        JSONObject jsonObject = new JSONObject(variableValues);
        isAvailable = jsonObject.has(key);
      }
      if (isAvailable) {
        continue;
      }
      // adMediation needs per-entry value mapping, so it takes its own path instead of the generic
      // replacement.
      if (key.equals("adMediation")) {
        doValueMappingForAdMediation(key);
      } else {
        objectMacro = configKeyValuePairs.get(key);
        // topLevelPair only guards against a missing or empty value; replaceAllMacros rereads the
        // current value for each string it replaces.
        String topLevelPair = getTopLevelValue(key);
        //Start replacing macro in all the object other
        // than adMediation
        replaceAllMacros(objectMacro, topLevelPair, key);
      }
    }
    // Store all key value pairs from the hash map to global rhythmAdParameters
    rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
  }

  /**
   * Replaces and adds macros and associated values from the variables key.
   */
  private void addVariables() throws JSONException {
    // Each variable is an array of candidate strings tried in order, and the first one accepted by
    // isMacroReplaced becomes its value. {"host":["[customHost]","[defaultHost]"]} stores
    // "[customHost]" when customHost is non-empty and otherwise tries the next; macros inside are
    // resolved later by getMacroReplaced.
    final String variables = getValue("variables");
    if (!Util.isNull(variables)) {
      JSONObject jsonObject = new JSONObject(variables);
      Iterator<String> keys = jsonObject.keys();
      if (keys != null) {
        while (keys.hasNext()) {
          String key = keys.next();
          // Variable entries for which Util.jsonHasArray is false are left untouched.
          if (Util.jsonHasArray(jsonObject, key)) {
            // check if another macro depends on any this macro
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
              if (isMacroReplaced(key, jsonArray.getString(i))) {
                break;
              }
            }
          }
        }
      }
    }
    // The map is handed to rhythmAdParameters and read back, so later stages use whatever instance
    // it now holds.
    rhythmAdParameters.setConfigKeyValuePairs(configKeyValuePairs);
    configKeyValuePairs = rhythmAdParameters.configKeyValuePairs;
  }

  /**
   * Check any of the macros inside [] brackets is getting replaced
   */
  private boolean isMacroReplaced(String str, String text) {
    // Blanking the variable first keeps a candidate that refers to the variable itself from
    // counting, and if no candidate is accepted the variable stays empty.
    configKeyValuePairs.put(str, "");
    boolean isSet = false;
    for (String key : configKeyValuePairsSet) {
      Object valObj = configKeyValuePairs.get(key);
      if (valObj != null) {
        String val = valObj.toString();
        String macro = convertToMacroFormat(key);
        // A candidate is accepted when it contains a VPAID event macro or the bracketed name of
        // any key with a non-empty value, so a candidate with no brackets is never accepted.
        if ((isPresentInVpaidEventTracking(text) || (text.trim().contains(macro.trim())
            && !Util.isNull(val)))) {
          isSet = true;
        }
      } else {
        new StringBuilder("configKeyValuePairs with key ").append(key)
            .append(" had a null value");
      }
    }
    if (isSet) {
      configKeyValuePairs.put(str, text);
    }
    return isSet;
  }

  /**
   * Replace macros with values if it is predefined
   *
   * @params arg: String value in which all macros needs to be replaced
   */
  private String getMacroReplaced(String arg, boolean urlEncode) {
    try {
      // Variables are substituted first, so the candidate text they insert, with its own macros,
      // is resolved by the bracket pass that follows.
      String variables = getValue("variables");
      if (!Util.isNull(variables)) {
        JSONObject jVariables = new JSONObject(variables);
        Iterator<String> iterator = jVariables.keys();
        if (iterator != null) {
          while (iterator.hasNext()) {
            String key = iterator.next();
            String key_macro = convertToMacroFormat(key);
            if (configKeyValuePairs.containsKey(key) && arg.contains(key_macro)) {
              // Only variables already present in the map are substituted; a missing one leaves
              // its macro for the later pass.
              arg = arg.replace(key_macro, configKeyValuePairs.get(key).toString());
            }
          }
        }
      }
      //Replace action triggers [eventname] & other different types
      //of values that gets generated at the runtime
      if (arg.contains("[") && arg.contains("]")) {
        // Splitting on [ and then ] yields each bracketed name as the first piece of a fragment:
        // "a[x]b[y]" gives fragments "a", "x]b" and "y]", so the candidate names are a, x and y. A
        // name such as a, whose [a] form is absent, changes nothing.
        String[] event = arg.split("\\[");
        String key;
        for (String element : event) {
          String[] subEvent = element.split("\\]");
          if (subEvent.length > 0) {
            key = subEvent[0];
            String key_macro = convertToMacroFormat(key);
            boolean preDefinedVpaidEvent = false;
            for (String eventname : vpaidEventMacros) {
              if (eventname.equals(key)) {
                preDefinedVpaidEvent = true;
                break;
              }
            }
            // VPAID event macros stay in the text unreplaced.
            if (preDefinedVpaidEvent) {
              continue;
            }
            //======= Value mapping
            if (useValueMappedHashMap && !Util.isNull(key)) {
              if (valueMappedUserAndSdKHashMap.containsKey(key)) {
                String valueMappedLevelStr = valueMappedUserAndSdKHashMap.get(key);
                if (urlEncode) {
                  valueMappedLevelStr = Util.urlEncode(valueMappedLevelStr);
                }
                arg = arg.replace(key_macro, valueMappedLevelStr);
              }
            }

            // Fills the macro from the working map when the name is a key there; names absent from
            // the map stay in brackets.
            arg = checkConfigKeyValuePairs(key_macro, key, "", urlEncode, arg);
            String appSettingsLockedKeys = getValue("lockedKeys");

            JSONObject jsonObject = null;
            if (!Util.isNull(appSettingsLockedKeys)) {

                jsonObject = new JSONObject(appSettingsLockedKeys);

            }
            // A macro of a locked name that is still present after the lookups is deleted from the
            // text; lockedKeys is reparsed for each fragment.
            if (jsonObject != null && !Util.isNull(key)) {
              // if app dev defined locked tracking url macro, set that key to null
              if (jsonObject.has(key) && !preDefinedVpaidEvent) {
                arg = arg.replace(key_macro, "");
              }
            }

          }
        }
      }
    } catch (Exception exc) {
      if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
        rhythmAdParameters.mBrameNoAd.reportException(exc);
      }
    }
    return arg;
  }

  /**
   * Replaces every occurrence of key_macro with the map's value for key and returns the new text;
   * a key mapped to null is replaced by val as passed in, which the caller gives as empty.
   */
  private String checkConfigKeyValuePairs(String key_macro, String key, String val,
      boolean urlEncode, String arg) {
    if (!Util.isNull(key) && configKeyValuePairs.containsKey(key)) {
      Object valueObj = configKeyValuePairs.get(key);
      if (valueObj != null) {
        val = valueObj.toString();
      } else {
        new StringBuilder("configKeyValuePairs with key ").append(key)
            .append(" had a null value");
      }
      // vpaidEventParameters is inserted without URL encoding even inside an encoded URL.
      if (key.equals("vpaidEventParameters")) {
        urlEncode = false;
      }

      // For adWidth and adHeight, a digits-only value under adMediationTypes[placement].defaults
      // overrides the map's value; placement "banner" with defaults {"adWidth":"320"} turns
      // [adWidth] into 320. Any lookup error, including an adMediationTypes value that is not a
      // JSONObject, is reported and the map's value is kept.
      if (key.equals("adWidth") || key
          .equals("adHeight")) {
        try {
          String placement = appHashMap.get("placement");
          if (!Util.isNull(placement)) {
            JSONObject adMediationTypes = (JSONObject) configKeyValuePairs.get("adMediationTypes");
            if (adMediationTypes != null && adMediationTypes.has(placement)) {
              JSONObject mediationObject = adMediationTypes.getJSONObject(placement);
              if (mediationObject != null && mediationObject.has("defaults")) {
                JSONObject defaultObject = mediationObject.getJSONObject("defaults");
                if (defaultObject != null && defaultObject.has(key)) {
                  String value = defaultObject.getString(key);
                  if (!Util.isNull(value) && TextUtils.isDigitsOnly(value)) {
                    val = value;
                  }
                }
              }
            }
          }
        } catch (Exception ex) {
          if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
            rhythmAdParameters.mBrameNoAd.reportException(ex);
          }
        }
      }
      if (urlEncode) {
        arg = arg.replace(key_macro, Util.urlEncode(val));
      } else {
        arg = arg.replace(key_macro, val);
      }
    }
    return arg;
  }

  /**
   * Whole-string match; a null input or an invalid pattern makes Pattern throw, which is caught
   * and gives false.
   */
  private static boolean doesMatch(String regex, String args) {
    try {
      return Pattern.matches(regex, args);
    } catch (Exception e) {
      new StringBuilder("doesMatch ex: ").append(e);
    }
    return false;
  }

  /**
   * The stage order sets priority. SDK values come first, app settings overwrite them, defaults
   * fill only empty keys, variables pick candidates and macros are then replaced; typed fields are
   * read only after that, from the resolved map.
   */
  protected final void parseConfigSettings() throws JSONException {
    initValues();
    new StringBuilder("\nSDK hashmap : ").append(sdkHashMap.toString());
    new StringBuilder("APP hashmap : ").append(appHashMap.toString());

    // Seeding the map makes these keys present for lookups, but getMacroReplaced still skips them,
    // so [eventName] and the others survive in the resolved strings.
    vpaidEventMacros.add("eventName");
    vpaidEventMacros.add("vpaidEventParameters");
    vpaidEventMacros.add("mediationName");
    vpaidEventMacros.add("duration");

    configKeyValuePairs.put("eventName", "eventName");
    configKeyValuePairs.put("vpaidEventParameters", "vpaidEventParameters");
    configKeyValuePairs.put("mediationName", "mediationName");
    configKeyValuePairs.put("duration", "");
    //Prepared the sdk hashmap from the pre-defined keys
    addSDKSettings();
    // Added all the key value pairs from the copy of jsonResponse to
    // configKeyValuePairs hashmap
    addAppSettings();

    addDefaultValues();
    // fetch all variables & put it in above hash map
    addVariables();

    // Replace all the dynamic macros from JSON & define in hashmap
    replaceMacrosInConfigSettings();

    // config format version
    String configFormatVersion = rhythmConfigObjectHelper.getValue("configFormatVersion");
    // A non-numeric version throws NumberFormatException out of this method, as do the other
    // unguarded parseDouble and parseInt calls below.
    if (!Util.isNull(configFormatVersion)) {
      rhythmConfigObjectHelper.rhythmAdParameters.configVersion =
          Double.parseDouble(configFormatVersion);
    }
    new StringBuilder("\nconfigFormatVersion : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.configVersion);

    // config urls
    String masterConfigUrl = rhythmConfigObjectHelper.getValue("masterConfigUrl");
    if (!Util.isNull(masterConfigUrl)) {
      rhythmConfigObjectHelper.rhythmAdParameters.masterConfigUrl = masterConfigUrl;
    }
    String appConfigUrl = rhythmConfigObjectHelper.getValue("appConfigUrl");
    if (!Util.isNull(appConfigUrl)) {
      rhythmConfigObjectHelper.rhythmAdParameters.appConfigUrl = appConfigUrl;
    }
    new StringBuilder("masterConfigUrl : ").append(RhythmAdParameters
        .getValidString(rhythmConfigObjectHelper.rhythmAdParameters.masterConfigUrl));
    new StringBuilder("appConfigUrl : ").append(RhythmAdParameters
        .getValidString(rhythmConfigObjectHelper.rhythmAdParameters.appConfigUrl));
    String vpaidTemplateUrl = rhythmConfigObjectHelper.getValue("vpaidTemplateUrl");
    if (!Util.isNull(vpaidTemplateUrl)) {
      rhythmConfigObjectHelper.rhythmAdParameters.vpaidTemplateUrl = vpaidTemplateUrl;
    }
    String vastVpaidJs = rhythmConfigObjectHelper.getValue("vastVpaidJs");
    if (!Util.isNull(vastVpaidJs)) {
      rhythmConfigObjectHelper.rhythmAdParameters.vastVpaidJs = vastVpaidJs;
    }
    String trackingUrl = rhythmConfigObjectHelper.getValue("trackingUrl");
    if (!Util.isNull(trackingUrl)) {
      rhythmConfigObjectHelper.rhythmAdParameters.trackingUrl = trackingUrl;
    }
    String iframeTrackingDelegateUrl =
        rhythmConfigObjectHelper.getValue("iframeTrackingDelegateUrl");
    if (!Util.isNull(iframeTrackingDelegateUrl)) {
      rhythmConfigObjectHelper.rhythmAdParameters.iframeTrackingDelegateUrl =
          iframeTrackingDelegateUrl;
    }
    new StringBuilder("vpaidTemplateUrl : ").append(RhythmAdParameters
        .getValidString(rhythmConfigObjectHelper.rhythmAdParameters.vpaidTemplateUrl));
    new StringBuilder("vastVpaidJs : ").append(RhythmAdParameters
        .getValidString(rhythmConfigObjectHelper.rhythmAdParameters.vastVpaidJs));

    // time intervals, converted from seconds to milliseconds
    String nextConfigRequestTimeInterval =
        rhythmConfigObjectHelper.getValue("nextConfigRequestTimeIntervalSeconds");
    if (!Util.isNull(nextConfigRequestTimeInterval)) {
      // Seconds become milliseconds: "2.5" gives 2500.0.
      rhythmConfigObjectHelper.rhythmAdParameters.nextConfigRequestTimeInterval =
          Double.parseDouble(nextConfigRequestTimeInterval) * 1000.0;
    }
    String adRequestTimeout = rhythmConfigObjectHelper.getValue("adRequestTimeoutSeconds");
    if (!Util.isNull(adRequestTimeout)) {
      rhythmConfigObjectHelper.rhythmAdParameters.adRequestTimeOut =
          Double.parseDouble(adRequestTimeout) * 1000.0;
    }
    new StringBuilder("nextConfigRequestTimeIntervalSeconds : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.nextConfigRequestTimeInterval);
    new StringBuilder("adRequestTimeoutSeconds : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.adRequestTimeOut);

    // wrapper levels
    String wrapperLevels = rhythmConfigObjectHelper.getValue("wrapperLevels");
    if (!Util.isNull(wrapperLevels)) {
      rhythmConfigObjectHelper.rhythmAdParameters.wrapperLevels = Integer.parseInt(wrapperLevels);
    }
    new StringBuilder("wrapperLevels : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.wrapperLevels);

    // tap expire time
    String tapExpireTime = rhythmConfigObjectHelper.getValue("tapExpireTime");
    if (!Util.isNull(tapExpireTime)) {
      try {
        // "1.5" seconds gives 1500 ms after truncation to int; a malformed value is caught and
        // leaves the previous setting.
        float tapExpireMillis = Float.parseFloat(tapExpireTime) * 1000.0F;
        rhythmConfigObjectHelper.rhythmAdParameters.tapExpireTime = (int) tapExpireMillis;
      } catch (NumberFormatException e) {
        new StringBuilder("setTapExpireTime NumberFormatException: ").append(e);
      }
    }
    new StringBuilder("tapExpireTime : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.tapExpireTime);

    //sets adType apptype
    rhythmConfigObjectHelper.setAdType();

    //Creates & sets uiHashMap
    rhythmConfigObjectHelper.setUiHashMap("closeDisplayButtonVisible");
    rhythmConfigObjectHelper.setUiHashMap("closeDisplayButtonPosition");
    rhythmConfigObjectHelper.setUiHashMap("closeDisplayButtonSize");
    String closeDisplayButtonUrl = rhythmConfigObjectHelper.getValue("closeDisplayButtonUrl");
    if (!Util.isNull(closeDisplayButtonUrl)) {
      // URL entries are put into the UI map only when non-empty.
      rhythmConfigObjectHelper.uiHashMap.put("closeDisplayButtonUrl", closeDisplayButtonUrl);
    }
    rhythmConfigObjectHelper.setUiHashMap("skipButtonVisible");
    rhythmConfigObjectHelper.setUiHashMap("skipButtonPosition");
    rhythmConfigObjectHelper.setUiHashMap("skipButtonSize");
    String skipButtonUrl = rhythmConfigObjectHelper.getValue("skipButtonUrl");
    if (!Util.isNull(skipButtonUrl)) {
      rhythmConfigObjectHelper.uiHashMap.put("skipButtonUrl", skipButtonUrl);
    }
    rhythmConfigObjectHelper.setUiHashMap("countDownTimerVisible");
    rhythmConfigObjectHelper.setUiHashMap("countDownTimerPosition");
    rhythmConfigObjectHelper.setUiHashMap("countDownTimerSize");
    String countDownTimerUrl = rhythmConfigObjectHelper.getValue("countDownTimerUrl");
    if (!Util.isNull(countDownTimerUrl)) {
      rhythmConfigObjectHelper.uiHashMap.put("countDownTimerUrl", countDownTimerUrl);
    }
    rhythmConfigObjectHelper.setUiHashMap("allowDeviceBackButtonPress");
    rhythmConfigObjectHelper.setUiHashMap("mapUrlRequests");

    // Delays and timeouts are stored as millisecond strings under their Seconds key names; a
    // default applies when the config value is empty, such as 600000 ms for the resume timeout.
    String skipButtonDelay = getMillisValue("skipButtonDelaySeconds", "1000");
    String closeDisplayButtonDelay = getMillisValue("closeDisplayButtonDelaySeconds", "1000");
    String vpaidTimeout = getMillisValue("vpaidTimeoutSeconds", "1000");
    String adLoadedTimeout = getMillisValue("adLoadedTimeoutSeconds", "1000");
    String startAdTimeout = getMillisValue("startAdTimeoutSeconds", "1000");
    String adPlayingTimeout = getMillisValue("adPlayingTimeoutSeconds", "2000");
    String adResumeTimeout = getMillisValue("adResumeTimeoutSeconds", "600000");
    String heartbeatTimeout = getMillisValue("heartbeatTimeoutSeconds", "3000");
    rhythmConfigObjectHelper.uiHashMap.put("vpaidTimeoutSeconds", vpaidTimeout);
    rhythmConfigObjectHelper.uiHashMap.put("adLoadedTimeoutSeconds", adLoadedTimeout);
    rhythmConfigObjectHelper.uiHashMap.put("startAdTimeoutSeconds", startAdTimeout);
    rhythmConfigObjectHelper.uiHashMap.put("adPlayingTimeoutSeconds", adPlayingTimeout);
    rhythmConfigObjectHelper.uiHashMap.put("adResumeTimeoutSeconds", adResumeTimeout);
    rhythmConfigObjectHelper.uiHashMap.put("heartbeatTimeoutSeconds", heartbeatTimeout);
    rhythmConfigObjectHelper.uiHashMap.put("skipButtonDelaySeconds", skipButtonDelay);
    rhythmConfigObjectHelper.uiHashMap.put("closeDisplayButtonDelaySeconds",
        closeDisplayButtonDelay);

    // Adds UI Params to rhythmAdParams
    rhythmConfigObjectHelper.rhythmAdParameters.uiHashMap = rhythmConfigObjectHelper.uiHashMap;
    new StringBuilder("UI Params : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.getUiHashMap());

    //sets Master Tracking
    rhythmConfigObjectHelper.setTracking("masterTracking");
    //sets App trackings
    rhythmConfigObjectHelper.setTracking("appTracking");
    new StringBuilder("TRACKING : ")
        .append(rhythmConfigObjectHelper.rhythmAdParameters.getTrackingHashMap().toString());

    //sets Ad Mediations
    rhythmConfigObjectHelper.setAdMediation();

    // set vastTrackingHeaders
    rhythmConfigObjectHelper.setVastTrackingHeaders();

    //send configLoaded event to the config listener
    rhythmRhythmAdParametersConfigComplete();
  }

  /**
   * Reads a value in seconds from the config and returns it in milliseconds, or the given default.
   */
  private String getMillisValue(String key, String defaultMillis) {
    // "5" yields "5000.0" through Double formatting, while the defaults stay in integer form such
    // as "1000"; a non-numeric value throws NumberFormatException.
    String seconds = rhythmConfigObjectHelper.getValue(key);
    return !Util.isNull(seconds) ? String.valueOf(Double.parseDouble(seconds) * 1000.0)
        : defaultMillis;
  }

  /**
   * Notifies only when configParser has a server config API; configParser itself must be non-null,
   * which only the two-argument constructor provides.
   */
  private void rhythmRhythmAdParametersConfigComplete() {
    // notify the server config api that the config has been loaded
    if (configParser.serverConfigAPI != null) {
      configParser.serverConfigAPI.rhythmServerConfigInterface
              .configLoaded(rhythmRhythmAdParametersConfigCompleteInner());
    }
  }

  private RhythmAdParameters rhythmRhythmAdParametersConfigCompleteInner() {
    // parameters handed to the config listener
    return rhythmConfigObjectHelper.rhythmAdParameters;
  }


  /**
   * Defaults fill only keys that are absent or for which Util.isNull holds on the stored text, so
   * SDK and app values with content are kept. Defaults {"skipButtonVisible":"true"} apply only if
   * that key is still empty.
   */
  private void addDefaultValues() throws JSONException {
    String defaultValuesSettings = getValue("defaultValues");
    if (!Util.isNull(defaultValuesSettings)) {
      JSONObject jsonDefaultValues = new JSONObject(defaultValuesSettings);
      String value;
      Iterator<String> iterator = jsonDefaultValues.keys();
      if (iterator != null) {
        while (iterator.hasNext()) {
          String key = iterator.next();
          String defaultValue = jsonDefaultValues.getString(key);
          String tempValue = "";
          if (configKeyValuePairs.containsKey(key)) {
            tempValue = configKeyValuePairs.get(key).toString();
          }
          value = tempValue;
          if (Util.isNull(value)) {
            configKeyValuePairs.put(key, defaultValue);
          }
        }
      }
    }
  }

  /**
   * Copies every SDK pair into the working map, overwriting any existing value; it runs before the
   * app settings so those can override it.
   */
  private void addSDKSettings() {
    String key, value;

    for (String temp : sdkHashMapKeySet) {
      key = temp;
      value = sdkHashMap.get(key);
      configKeyValuePairs.put(key, value);
    }
  }

  /**
   * Replace the macro in key with braces [] that can be easily compared with target text.
   */
  private static String convertToMacroFormat(String str) {
    // " width " becomes "[width]", and a string that already contains [ is returned unchanged.
    if (!str.contains("[")) {
      return "[" + str.trim() + "]";
    }
    return str;
  }

  /**
   *
   * Finds the top level value for the given key
   */
  private String getTopLevelValue(final String key) {
    // Returns the value's text with escaped slashes undone, since org.json writes / as \/ when
    // serializing; this lets a string read from inside the JSON be found by plain text search.
    // Null means the key is absent or holds null.
    if (configKeyValuePairs.containsKey(key)) {
      Object value = configKeyValuePairs.get(key);
      if (value != null) {
        return value.toString().replace("\\/\\/", "//").replace("\\/", "/");
      } else {
        new StringBuilder("configKeyValuePairs had key ").append(
            key).append(" with a value of null");
      }
    }
    return null; // turning into null as opposed to an empty string
  }

  /**
   * Replaces the macro in target string with the value from the hashmap storing config and admanager
   * response key and value pairs
   *
   * @param objectMacro: Complex Object type which contains the macro in any format: JSONArray or
   * JSONObject it also contains the single string representation of macro
   * @param topLevelValue: The top level parent value of the current macro
   */
  private void replaceAllMacros(final Object objectMacro, final String topLevelValue,
      final String currentKey)
      throws JSONException {
    // Strings are reached by walking arrays and objects recursively. Each one is replaced inside
    // the serialized top-level value and the whole value is written back, so the edits accumulate
    // in the map, not in the walked copy.
    if ((Util.isNull(topLevelValue)) || (Util.isNull(currentKey))) {
      return;
    }
    if (objectMacro instanceof JSONArray) {
      if (objectMacro == null) {
        return;
      }
      String struct = objectMacro.toString();
      if (Util.isNull(struct)) {
        return;
      }
      JSONArray jsonArray = new JSONArray(struct);
      for (int i = 0; i < jsonArray.length(); i++) {
        replaceAllMacros(jsonArray.get(i), topLevelValue, currentKey);
      }
    } else {
      if (objectMacro instanceof JSONObject) {
        parseJsonObject(objectMacro, topLevelValue, currentKey);
      } else {
        if (objectMacro instanceof String) {
          String macroStr = objectMacro.toString();
          // Macro values are URL encoded only inside http/https values
          boolean urlEncode = (macroStr.startsWith("http:") || macroStr.startsWith("https:"));
          String macroReplaced = getMacroReplaced(macroStr, urlEncode);
          // The top-level text is reread on each call so earlier replacements are kept;
          // String.replace changes every identical occurrence at once, including one under a
          // different field.
          String replacedTopLevelValue = getTopLevelValue(currentKey)
              .replace(macroStr, macroReplaced);
          replaceTopLevelValue(currentKey, replacedTopLevelValue);
        }
      }
    }
  }

  /**
   * Do value mapping only for the adMediation key.
   */
  private void doValueMappingForAdMediation(String key) throws JSONException {
    // Rebuilds adMediation from scratch. Each mediation type holding an array keeps an array, and
    // each entry object is rebuilt with only deviceType, valueMapping, name, url and headers,
    // macros replaced; other entry fields and non-array types are dropped.
    JSONObject valueMappedObject = new JSONObject();
    String topLevelAdMediationValue = getTopLevelValue(key);
    if (Util.isNull(topLevelAdMediationValue)) {
      return;
    }
    JSONObject json = new JSONObject(topLevelAdMediationValue);
    String mediationType;
    Iterator<String> iterator = json
        .keys();
    JSONArray mediations;
    while (iterator.hasNext()) {
      mediationType = iterator.next();
      if (Util.jsonHasArray(json, mediationType)) {
        mediations = json
            .getJSONArray(mediationType);
      } else {
        mediations = null;
      }

      if (mediations != null) {
        JSONArray value = new JSONArray();

        for (int iterator_mediations = 0; iterator_mediations < mediations
            .length(); iterator_mediations++) {

          JSONObject obj_mediation_child = null;
          //Delimiter to draw the line between the values aligned with the same macro
          JSONObject obj_actual = new JSONObject();
          try {
            obj_mediation_child = mediations
                .getJSONObject(iterator_mediations);
          } catch (JSONException e) {
            new StringBuilder("JSONException in mediations.getJSONObject: ").append(e);
            if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
              rhythmAdParameters.mBrameNoAd.reportException(e);
            }
          }
          if (obj_mediation_child != null) {
            //Reset since value mapping should be done per level in ad mediation
            useValueMappedHashMap = false;
            valueMappedUserAndSdKHashMap.clear();
            //------------- Device type changed start
            if (obj_mediation_child.has("deviceType")) {
              JSONObject obj_device_type = obj_mediation_child.getJSONObject("deviceType");
              if (obj_device_type != null) {
                obj_actual
                    .put("deviceType", obj_device_type);
                String device_type_value = sdkHashMap.get("deviceType");
                if (obj_device_type.has(device_type_value)) {
                  JSONObject obj_actual_device_type = obj_device_type
                      .getJSONObject(device_type_value);
                  if (obj_actual_device_type != null) {
                    String actual_orientation = sdkHashMap.get("orientation");
                    if (obj_actual_device_type.has(actual_orientation)) {
                      JSONObject final_device_type = obj_actual_device_type
                          .getJSONObject(actual_orientation);

                      Iterator<String> iterator_final_device_type = final_device_type.keys();
                      useValueMappedHashMap = true;
                      while (iterator_final_device_type.hasNext()) {
                        String final_key = iterator_final_device_type
                            .next();
                        String final_value = final_device_type
                            .getString(final_key);
                        //Map to valueMappedUserAndSdKHashMap
                        valueMappedUserAndSdKHashMap.put(final_key, final_value);
                      }
                    }
                  }
                }
              }
            }
            //---------------Device type changed END

            if (obj_mediation_child.has("valueMapping")) {
              new StringBuilder(" ===========This key ")
                  .append(key)
                  .append(" needs valueMapping==========").append(
                  mediationType);
              useValueMappedHashMap = true;
              if (obj_mediation_child.has("valueMapping")) {
                JSONObject obj_value_mapping = obj_mediation_child.getJSONObject("valueMapping");
                obj_actual.put("valueMapping", obj_value_mapping);
                mapHashMapValues(obj_value_mapping);
              }
            }
            //----------------
            try {
              if (obj_mediation_child.has("name")) {
                String macroReplacedName = getMacroReplaced(
                    obj_mediation_child.getString("name"),
                    false);
                // name and header values are replaced without URL encoding, and url with it.
                obj_actual
                    .put("name", macroReplacedName);
              }

              if (obj_mediation_child.has("url")) {
                String macroReplacedUrl = getMacroReplaced(
                    obj_mediation_child.getString("url"),
                    true);
                obj_actual.put("url", macroReplacedUrl);
              }

              if (obj_mediation_child.has("headers")) {
                String headersData = obj_mediation_child
                    .getString("headers");
                if (!Util.isNull(headersData)) {
                  JSONObject headersJO = new JSONObject(headersData);
                  Iterator<String> headersIterator = headersJO.keys();
                  while (headersIterator.hasNext()) {
                    String key_headers = headersIterator.next();
                    String value_headers = headersJO
                        .getString(key_headers);
                    String macroReplaced = getMacroReplaced(value_headers, false);
                    headersJO.put(key_headers, macroReplaced);
                  }
                  obj_actual.put("headers", headersJO);
                }
              }

            } catch (JSONException e) {
              new StringBuilder("JSONException in doValueMappingForAdMediation(): ").append(e);
              if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
                rhythmAdParameters.mBrameNoAd.reportException(e);
              }
            } catch (Exception e) {
              if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null){
                rhythmAdParameters.mBrameNoAd.reportException(e);
              }
            }
            //------------------
            value.put(obj_actual);
          }
        }
        valueMappedObject.put(mediationType, value);
      }
    }

    //Finally reset
    useValueMappedHashMap = false;
    valueMappedUserAndSdKHashMap.clear();

    // The rebuilt object is written back in the old value's type by replaceTopLevelValue.
    replaceTopLevelValue("adMediation", valueMappedObject.toString());
    new StringBuilder("======== mediation object==================== ")
        .append(getTopLevelValue("adMediation"));
  }

  /* ---------------------------- Start : Value mapping method  -----------------------------*/
  private void mapHashMapValues(JSONObject jsonVariableObject)
      throws JSONException {
    // For each mapped key present in the working map, that key's current value selects the
    // replacement: {"quality":{"high":"hd"}} with quality set to high maps [quality] to hd. A
    // mapping value that is not an object throws JSONException to the caller.
    String key;
    Iterator<String> iterator = jsonVariableObject.keys();
    if (iterator != null) {
      while (iterator.hasNext()) {
        key = iterator.next();
        if (configKeyValuePairs.containsKey(key)) {
          String userLevelValue = configKeyValuePairs.get(key).toString();
          JSONObject jsonObj = jsonVariableObject.getJSONObject(key);

          if ((jsonObj != null) && (jsonObj.has(userLevelValue))) {
            if (!valueMappedUserAndSdKHashMap.containsKey(key)) {
              String sdkLevelValue = jsonObj.getString(userLevelValue);
              valueMappedUserAndSdKHashMap.put(key, sdkLevelValue);
            }
          }
        }
      }
    }
  }

  /**
   * Parses the json type object and send it for replacing other macros
   */
  private void parseJsonObject(final Object objectMacro, final String topLevelValue,
      final String currentKey) throws JSONException {
    // Only values are walked; object keys are never macro-replaced.
    if (objectMacro == null) {
      return;
    }
    String str = objectMacro.toString();
    if (Util.isNull(str)) {
      return;
    }
    JSONObject json = new JSONObject(str);
    String key;
    Object obj;
    Iterator<String> iterator = json.keys();
    while (iterator.hasNext()) {
      key = iterator.next();
      obj = json.get(key);
      replaceAllMacros(obj, topLevelValue, currentKey);
    }
  }

  /**
   * Replace the top level key value pair with the new one with updated macros
   */
  private void replaceTopLevelValue(String key, String value) throws JSONException {
    // Writes value back in the current entry's type: parsed as JSONArray or JSONObject, or stored
    // as-is for a String. An absent or null entry, an empty JSON value or any other type leaves
    // the map unchanged, so no key is ever added.
    Object oldValue = configKeyValuePairs.get(key);
    if (oldValue == null) {
      return;
    }
    if (oldValue instanceof JSONArray) {
      if (Util.isNull(value)) {
        return;
      }
      JSONArray jsonArray = new JSONArray(value);
      configKeyValuePairs.put(key, jsonArray);

    } else {
      if (oldValue instanceof JSONObject) {
        if (Util.isNull(value)) {
          return;
        }
        JSONObject jsonObject = new JSONObject(value);
        configKeyValuePairs.put(key, jsonObject);
      } else if (oldValue instanceof String) {
        configKeyValuePairs.put(key, value);
      }
    }
  }

  /**
   * First replace macros in configUrl available with the App developer & macros which are having SDK
   * level values If macros are having SDK level values then macros are replaced on the fly else it
   * will be replaced from the macros helper which contains site specific ad level values
   */
  final String getAppConfigUrlMacroReplaced(String arg) {
    // App values are substituted before SDK values, so an app value wins for a name found in both
    // maps; getMacroReplaced then handles variables and config keys. The key views must already be
    // set by initValues.
    if (!Util.isNull(arg)) {
      String appKey_macro, key, val;
      for (String temp2 : appHashMapKeySet) {
        key = temp2;
        appKey_macro = convertToMacroFormat(key);
        val = appHashMap.get(key);
        if (val == null) {
          val = "";
        }
        if (arg.contains(appKey_macro)) {
          // Replace using value
          String tempArg = arg.replace(appKey_macro, val);
          // A replacement is kept only if the result is non-empty: "[token]" alone with an empty
          // token stays "[token]".
          if (!Util.isNull(tempArg)) {
            arg = tempArg;
          }
        }
      }

      for (String temp1 : sdkHashMapKeySet) {
        key = temp1;
        appKey_macro = convertToMacroFormat(key);
        val = sdkHashMap.get(key);
        if (val == null) {
          val = "";
        }
        if (arg.contains(appKey_macro)) {
          // Replace using value
          String tempArg = arg.replace(appKey_macro, val);
          if (!Util.isNull(tempArg)) {
            arg = tempArg;
          }
        }
      }
      arg = getMacroReplaced(arg, false);
    }
    return arg;
  }

  /**
   * Returns a URL with the config key-value pair's and extra key-value pairs' macros replaced
   *
   * @param urlStr which need to be validated for the macros
   */
  public final String getMacroReplacedInTrackingUrl(String urlStr, boolean encodeAnchor,
      HashMap<String, String> extraKeyValuePairs) {
    // Rebinds all fields from rhythmAdParameters, so this call sees the latest parsed config.
    initValues();
    // clone the existing configKeyValuePairs. Prevents the case where the new key-value pairs from
    // previous requests are added to this new request.
    configKeyValuePairs = (HashMap<String, Object>) configKeyValuePairs.clone();
    // Extra pairs override config values of the same name for this call only.
    if (extraKeyValuePairs != null) {
      for (String key : extraKeyValuePairs.keySet()) {
        configKeyValuePairs.put(key, extraKeyValuePairs.get(key));
      }
    }
    // encodeAnchor controls URL encoding of every inserted value except vpaidEventParameters.
    return getMacroReplaced(urlStr, encodeAnchor);
  }

  /**
   * Returns "" for a null key, a missing key or a null value, otherwise the value's toString,
   * which for a JSON value is its serialized text ready for new JSONObject.
   */
  final String getValue(String key) {
    String value = "";
    if (!Util.isNull(key)) {
      if (configKeyValuePairs.containsKey(key)) {
        Object obj = configKeyValuePairs.get(key);
        if (obj != null) {
          value = obj.toString();
        }
      }
    }
    return value;
  }

  /**
   * Check whether the given text has any keywords of vpaidEventMacros list
   *
   * @param text which needs to be checked
   * @returns true if the given text contains any of vpaidEventMacros list else false
   */
  private boolean isPresentInVpaidEventTracking(String text) {
    // Matches the bracketed form, so "[duration]" counts but a bare "duration" does not.
    for (int i = 0; i < vpaidEventMacros.size(); i++) {
      if (text.contains(convertToMacroFormat(vpaidEventMacros.get(i)))) {
        return true;
      }
    }
    return false;
  }

}
