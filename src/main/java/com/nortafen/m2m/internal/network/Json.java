/*
 * Static helpers that build request JSON. Two of them copy a location's fields into existing
 * parameters, and locationNew builds a fresh object that holds both short and long key names.
 * jsonToForm flattens a JSON tree into an &-joined form string with bracketed keys, recursing
 * through _jsonToForm and _jsonValueToForm while passing down the growing key prefix and one
 * shared list of pairs.
 */
package com.nortafen.m2m.internal.network;

import android.location.Location;
import android.text.TextUtils;

import com.nortafen.m2m.internal.data.UserLocation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {

    /**
     * Returns parms unchanged for a null location; times are whole seconds, and location_age is
     * how many seconds ago the fix's date was.
     */
    public static JSONObject locationJson(JSONObject parms, UserLocation location) throws JSONException {
        if(location == null) {
            return parms;
        }

        parms.put("lat", location.getLatitude());
        parms.put("lon", location.getLongitude());
        parms.put("location_timestamp", location.getDate().getTime() / 1000L);
        parms.put("location_age", (System.currentTimeMillis() - location.getDate().getTime()) / 1000L);
        parms.put("acc", location.getAccuracy());
        parms.put("altitude", location.getAltitude());
        parms.put("bearing", location.getBearing());
        parms.put("speed", location.getSpeed());
        return parms;
    }

    /**
     * Uses the same keys as locationJson but reads them from an Android Location, whose getTime is
     * epoch milliseconds.
     */
    public static JSONObject androidLocationJson(JSONObject parms, Location location) throws JSONException {
    	if(location == null) {
    		return parms;
    	}

    	parms.put("lat", location.getLatitude());
    	parms.put("lon", location.getLongitude());
    	parms.put("location_timestamp", location.getTime() / 1000L);
    	parms.put("location_age", (System.currentTimeMillis() - location.getTime()) / 1000L);
    	parms.put("acc", location.getAccuracy());
    	parms.put("altitude", location.getAltitude());
    	parms.put("bearing", location.getBearing());
    	parms.put("speed", location.getSpeed());
    	return parms;
    }

    /**
     * Returns a new object every time, empty for a null location; ts and age carry the same values
     * as location_timestamp and location_age.
     */
    public static JSONObject locationNew(Location location) throws JSONException {
        JSONObject parms = new JSONObject();

        if(location == null) {
            return parms;
        }

        parms.put("lat", location.getLatitude());
        parms.put("lon", location.getLongitude());
        parms.put("ts", location.getTime() / 1000L);
        parms.put("age", (System.currentTimeMillis() - location.getTime()) / 1000L);
        parms.put("accuracy", location.getAccuracy());
        parms.put("altitude", location.getAltitude());
        parms.put("bearing", location.getBearing());
        parms.put("speed", location.getSpeed());
        parms.put("location_timestamp", location.getTime() / 1000L);
        parms.put("location_age", (System.currentTimeMillis() - location.getTime()) / 1000L);

        return parms;
    }

    /**
     * For example, {"a":1,"b":{"c":[2,3]}} gives a=1&b[c][0]=2&b[c][1]=3, in the order the object
     * iterates its keys.
     */
    public static String jsonToForm(JSONObject json) {
    	return TextUtils.join("&", _jsonToForm(json, "", new ArrayList<String>()));
    }
    
    /**
     * If a key's value can't be read or converted, that key is dropped and the remaining keys are
     * still processed.
     */
    private static List<String> _jsonToForm(JSONObject json, String prefix, List<String> pairs) {
    	for(Iterator<String> i = json.keys(); i.hasNext();) {
    		String key = i.next();
    		try {
    			Object value = json.get(key);
    			_jsonValueToForm(key, value, prefix, pairs);
    		} catch(Exception e) {
    		}
            
            pairs.toString();
    	}
    	return pairs;
    }
    
    /**
     * A top-level key stands alone, and a nested key is bracketed onto the prefix; for example,
     * prefix b and key c give b[c].
     */
    private static String _jsonToForm_nextPrefix(String prefix, String key) {
    	return !TextUtils.isEmpty(prefix) 
			? (prefix + "[" + key + "]")
			: (key);
    }
    
    private static void _jsonValueToForm(String key, Object value, String prefix, List<String> pairs)  throws JSONException {
		if(value instanceof JSONObject) {
			_jsonToForm((JSONObject)value, _jsonToForm_nextPrefix(prefix, key), pairs);
		} else if(value instanceof JSONArray) {
			JSONArray array = (JSONArray)value;
			// An empty array still gives one pair, key[]= with no value, so the key stays in the
			// form.
			if(array.length() == 0) {
				pairs.add(_jsonToForm_nextPrefix(prefix, key) + "[]=");
			} else {
				for(int ai = 0; ai < array.length(); ai++) {
					_jsonValueToForm(Integer.toString(ai), array.get(ai), _jsonToForm_nextPrefix(prefix, key), pairs);
				}
			}
		} else {
			// Scalars, including JSONObject.NULL, are written using String.valueOf.
			pairs.add(_jsonToForm_nextPrefix(prefix, key) + "=" + String.valueOf(value));
		}
    }
}
