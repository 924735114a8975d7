/*
 * Carries the Android context handlers need and fills {key} placeholders in strings. Replacement
 * values come from the decision data's replacement fields, read from State at construction, plus
 * the publisher user id from the service config.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;
import android.util.Log;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MSvcConfig;

import java.util.Iterator;

import org.json.JSONObject;

public class ActionHandlerContext {

    private Context androidContext;
    private JSONObject fields;

    private static String TAG = "inmarket." + ActionHandlerContext.class.getSimpleName();


    public ActionHandlerContext() {
        fields = State.singleton().getDecisionData().getActionHandlerReplacementFields();
    }

    public ActionHandlerContext(Context context) {
        this.androidContext = context;
        fields = State.singleton().getDecisionData().getActionHandlerReplacementFields();
    }

    public Context androidContext() {
        return androidContext;
    }

    public ActionHandlerContext androidContext(Context context) {
        this.androidContext = context;
        return this;
    }

    /**
     * Each non-null field value replaces every "{key}" occurrence, e.g. fields {"zip":"90210"}
     * turn "z={zip}" into "z=90210"; then "{publisher_user_id}" is filled when an id is
     * configured. Null input returns null, and null fields return the string untouched, with no
     * publisher id replacement.
     */
    public String replaceFields(String s) {
        if (null != s && fields != null) {
            // Holds the fields object's monitor while iterating its keys.
            synchronized (fields) {
                Iterator<String> it = fields.keys();

                while (it.hasNext()) {
                    try {
                        String key = it.next();
                        Object value = fields.get(key);
                        if (value != null) {
                            String keyValue = "{" + key + "}";
                            // A non-string value makes the cast throw; the catch logs it and the
                            // loop continues with the next key.
                            s = s.replace(keyValue, (String)value);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Exception", e);
                    }
                }
            }

            String publisherUserId = M2MSvcConfig.instance().getPublisherUserId();
            if (publisherUserId != null) {
                String keyValue = "{" + "publisher_user_id" + "}";
                s = s.replace(keyValue, publisherUserId);
            }
        }
        return s;
    }
}
