package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder of pending action handlers; each setter writes through to SharedPreferences
 * so values survive restarts.
 */
public class DecisionData {

	private static final String TAG = "inmarket." + DecisionData.class.getSimpleName();
    private static final String SHARED_PREFS = "m2m-decision-data";

    private static DecisionData instance = null;

    private State state;


    private JSONArray deferredActionHandlers = new JSONArray();

    private JSONObject interstitialActionHandler = new JSONObject();

    private JSONObject lastLocalPushHandler = new JSONObject();

    private JSONObject actionHandlerReplacementFields = new JSONObject();

    private String completeActionPayLoad = null;



    /**
     * Only the first caller's State is kept; later calls return the same instance whatever State
     * they pass.
     */
    public static synchronized DecisionData singleton(State state){
        if(null == instance) {
            instance = new DecisionData(state);

            try {
                // load any persisted actions
                SharedPreferences preferences = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                // Missing keys fall back to empty JSON, so a fresh install starts with no handlers
                // rather than null.
                instance.deferredActionHandlers = new JSONArray(preferences.getString("deferred_action_handlers", "[]"));
                instance.interstitialActionHandler = new JSONObject(preferences.getString("interstitial_action_handler", "{}"));
                instance.actionHandlerReplacementFields = new JSONObject(preferences.getString("action_handler_replacement_fields", "{}"));
                instance.completeActionPayLoad = preferences.getString("complete_action_payload", null);
                instance.lastLocalPushHandler = new JSONObject(preferences.getString("last_local_push_handler", "{}"));

                Log.v(TAG, "singleton() - deferredActionHandlers:         " + instance.deferredActionHandlers);
                Log.v(TAG, "singleton() - interstitialActionHandler:      " + instance.interstitialActionHandler);
                Log.v(TAG, "singleton() - actionHandlerReplacementFields: " + instance.actionHandlerReplacementFields);
                Log.v(TAG, "singleton() - completeActionPayLoad:          " + instance.completeActionPayLoad);
                Log.v(TAG, "singleton() - lastLocalPushHandler:           " + instance.lastLocalPushHandler);


            }
            catch (JSONException e) {
                // On a parse failure the fields read so far keep their loaded values and the rest
                // keep their initial empty values; the instance is still returned.
                Log.w(TAG, "singleton() - exception fetching from sharedpreferences", e);
            }
        }
        return instance;
    }

    private DecisionData(State state) {
        this.state = state;
    }


    /**
     * True when any deferred action is an ad deeplink with a non-empty url, or a publisher push
     * while the State holds a non-empty publisher link; entries without a type are skipped.
     */
    public synchronized boolean isDeepLinkScheduled() throws JSONException {
        for (int i = 0; i < deferredActionHandlers.length(); i++) {
            // Throws JSONException if an element is not a JSONObject, even though addToArray only
            // adds objects.
            JSONObject action = deferredActionHandlers.getJSONObject(i);
            if (action.opt("type") == null) {
                continue;
            }
            else if (action.optString("type").equalsIgnoreCase("ad_deeplink")) {
                if (action.opt("url") != null && action.optString("url").length() > 0) {
                    return true;
                }
            }
            else if (action.optString("type").equalsIgnoreCase("pub_push")) {
                if (state.getPublisherLink() != null && state.getPublisherLink().isEmpty() == false) {
                    return true;
                }
            }
        }
        return false;
    }


    //return the deferredActionHandlers
    public synchronized JSONArray getDeferredActionHandlers() {
        // Returns the live array, so changes made by the caller alter state in memory but are not
        // persisted until a setter runs.
        return deferredActionHandlers;
    }

    //set the deferredActionHandlers in memory as well as in sharedPreferences
    public synchronized DecisionData setDeferredActionHandlers(JSONArray deferredActionHandlers) throws JSONException {
        Log.v(TAG, "setDeferredActionHandlers(" + deferredActionHandlers + ")");
        //set the deferredActionHandlers, creating an empty one if none existed
        this.deferredActionHandlers = deferredActionHandlers == null ? new JSONArray() : deferredActionHandlers;

        //get the sharedPreferences where the array is stored
        SharedPreferences preferences = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        //write the deferredActionHandlers to sharedPreferences and commit (synchronous write)
        preferences.edit().putString("deferred_action_handlers", this.deferredActionHandlers.toString()).commit();

        return this;
    }

    /***
     * This method will append any JSONArray contents into the deferredActionHandlers one by one
     */
    public synchronized DecisionData addDeferredActionHandler(Object actionHandler) throws JSONException {
        Log.v(TAG, "addDeferredActionHandler(" + actionHandler + ")");
        if (actionHandler != null) {
            // Appends to the live array in place, then persists it by passing the same array back
            // through the setter.
            addToArray(deferredActionHandlers, actionHandler);
            setDeferredActionHandlers(deferredActionHandlers);
        }
        return this;
    }

    //clear the deferredActionHandlers in memory as well as in sharedPreferences
    public synchronized DecisionData clearDeferredActionHandlers() throws JSONException {
        Log.v(TAG, "clearDeferredActionHandlers()");
        return setDeferredActionHandlers(new JSONArray());
    }



    //return the interstitialActionHandler
    public synchronized JSONObject getInterstitialActionHandler() {
        return this.interstitialActionHandler;
    }

    //set the interstitialActionHandler in memory as well as in sharedPreferences
    public synchronized DecisionData setInterstitialActionHandler(JSONObject interstitialActionHandler) throws JSONException {
        Log.v(TAG, "setInterstitialActionHandler(" + interstitialActionHandler + ")");
        this.interstitialActionHandler = interstitialActionHandler == null ? new JSONObject() : interstitialActionHandler;
        //get the sharedPreferences where the Action is stored
        SharedPreferences preferences = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        //write the interstitialActionHandler to sharedPreferences
        preferences.edit().putString("interstitial_action_handler", this.interstitialActionHandler.toString()).commit();
        return this;
    }



    //return the actionHandlerReplacementFields
    public synchronized JSONObject getActionHandlerReplacementFields() {
        return this.actionHandlerReplacementFields;
    }

    //set the actionHandlerReplacementFields in memory as well as in sharedPreferences
    public synchronized DecisionData setActionHandlerReplacementFields(JSONObject actionHandlerReplacementFields) throws JSONException {
        Log.v(TAG, "setActionHandlerReplacementFields(" + actionHandlerReplacementFields + ")");
        this.actionHandlerReplacementFields = actionHandlerReplacementFields == null ? new JSONObject() : actionHandlerReplacementFields;
        //get the sharedPreferences where the Action is stored
        SharedPreferences preferences = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        //write the actionHandlerReplacementFields to sharedPreferences
        preferences.edit().putString("action_handler_replacement_fields", this.actionHandlerReplacementFields.toString()).commit();
        return this;
    }



    //return the completeActionPayLoad
    public String getCompleteActionPayLoad(){
        return this.completeActionPayLoad;
    }

    //set the completeActionPayLoad
    public DecisionData setCompleteActionPayLoad(String payload) throws JSONException {
        Log.v(TAG, "setCompleteActionPayLoad(" + payload + ")");
        // Null is stored as-is; putting a null string into SharedPreferences removes the key, so
        // the next load also gives null.
        this.completeActionPayLoad = payload;
        //get the sharedPreferences where the Action is stored
        SharedPreferences preferences = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        //write the completeActionPayLoad to sharedPreferences
        preferences.edit().putString("complete_action_payload", this.completeActionPayLoad).commit();
        return this;
    }




    //return the lastLocalPushHandler
    public JSONObject getLastLocalPushHandler(){
        return this.lastLocalPushHandler;
    }

    //set the lastLocalPushHandler
    public DecisionData setLastLocalPushHandler(JSONObject data){
        Log.v(TAG, "setLastLocalPushHandler(" + data + ")");
        this.lastLocalPushHandler = data == null ? new JSONObject() : data;
        //get the sharedPreferences where the Action is stored
        SharedPreferences preferences = state.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        //write the lastLocalPushHandler to sharedPreferences
        preferences.edit().putString("last_local_push_handler", this.lastLocalPushHandler.toString()).commit();
        return this;
    }


    /***
     * Recursively adds JSONObjects to a JSONArray. Must be of type JSONObject to be added.
     */
    private void addToArray(JSONArray arr, Object obj) throws JSONException {
        if (obj == null) {
            return;
        }
        if (JSONArray.class.isAssignableFrom(obj.getClass())) {
            JSONArray actionHandlers = (JSONArray)obj;
            for (int i = 0; i < actionHandlers.length(); i++) {
                addToArray(arr, actionHandlers.get(i));
            }
        }
        else if (JSONObject.class.isAssignableFrom(obj.getClass())) {
            arr.put(obj);
        }
    }


}
