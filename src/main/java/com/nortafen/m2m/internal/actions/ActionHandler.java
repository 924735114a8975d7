/*
 * Turns server JSON action descriptions into handler objects and runs them against a shared
 * context. Each Type constant pairs a "type" string with a subclass and caches that subclass's
 * JSONObject constructor. The factory methods match the incoming "type" field against these
 * strings and build instances reflectively. A caller builds handlers with Type.factory, attaches
 * an ActionHandlerContext with setContext, then runs them as Runnable or Callable, which ends in
 * the subclass's handle. findAction separately searches a response's data.actions array for the
 * first entry of a given type.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Constructor;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionHandler implements Runnable, Callable<Void> {
    public enum Type {
        AD_DEEPLINK         ("ad_deeplink",         AdDeepLinkActionHandler.class       ),
        LOCAL_PUSH          ("local_push",          LocalPushActionHandler.class        ),
        PUB_PUSH            ("pub_push",            PublisherPushActionHandler.class    ),
        PUB_LINK            ("pub_link",            PublisherLinkActionHandler.class    ),
        QUEUE_INTERSTIIAL   ("queue_interstitial",  QueueInterstitialActionHandler.class),
        DISPLAY_INTERSTITIAL("display_interstitial",DisplayInterstitialActionHandler.class),
        CONFIG_SWITCH       ("config",              ConfigActionHandler.class             ),
        SAT_CONFIG          ("sniff-and-tell",      SATConfigActionHandler.class        ),
        DECISION            ("decide",              DecisionActionHandler.class         ),
        DETECTION_NOTIFY    ("detection-notify",    DetectionNotifyActionHandler.class  ),
        DECISION_INFO       ("info",                DecisionInfoActionHandler.class     );

        public final String jsonName;
        public final Class<? extends ActionHandler> handlerClass;
        /**
         * Resolved once when the enum is initialized, so factoryObject needs no per-call lookup;
         * every listed subclass must declare a public constructor taking a JSONObject.
         */
        public final Constructor<? extends ActionHandler> constructor;

        private static final String TAG = "inmarket." + "ActionHandler";

        private Type(String jsonName, Class<? extends ActionHandler> handlerClass) {
            this.jsonName = jsonName;
            this.handlerClass = handlerClass;

            Log.v(TAG, "in ActionHandler$Type::Type(), creating " + jsonName);

            try {
                constructor = handlerClass.getConstructor(JSONObject.class);
                Log.v(TAG, "in ActionHandler$Type::Type(), created " + jsonName);
            } catch (NoSuchMethodException nsme) {
                Log.e(TAG, "Unable to get the constructor for " + jsonName, nsme);
                // The exception escapes the enum's initialization, so the Type class fails to load
                // and no constant becomes usable.
                throw new RuntimeException(nsme);
            }
        }

        /**
         * Returns null both when "type" is missing or empty and when it matches no constant,
         * logging only the latter. Matching is exact and case-sensitive. Any reflective or
         * constructor exception is wrapped in ActionHandlerFactoryException. For example
         * {"type":"decide","delay":500} yields a DecisionActionHandler whose config is that whole
         * object.
         */
        public static ActionHandler factoryObject(JSONObject jsonObject) throws ActionHandlerFactoryException {
            try {
                // optString gives "" for a missing key, which is why the check is on length rather
                // than null.
                String typeStr = jsonObject.optString("type");

                if (typeStr.length() == 0) {
                    return null;
                } else {
                    for (Type type : values()) {
                        if (typeStr.equals(type.jsonName)) {
                            return type.constructor.newInstance(jsonObject);
                        }
                    }
                }

                Log.w(TAG, "ActionHandler of type \"" + typeStr + "\" is unrecognized");

                return null;
            } catch (Exception e) {
                throw new ActionHandlerFactoryException(e);
            }
        }

        /**
         * Keeps array order and drops null results, so three entries with one unknown type give a
         * two-element list. A non-object element makes getJSONObject throw and aborts the whole
         * array.
         */
        public static List<ActionHandler> factoryArray(JSONArray jsonArray) throws ActionHandlerFactoryException {
            List<ActionHandler> factoryHandlers = new LinkedList<ActionHandler>();
            ActionHandler actionHandler;

            int size = jsonArray.length();

            for (int i = 0; i < size; i++) {
                try {
                    actionHandler = factoryObject(jsonArray.getJSONObject(i));

                    if (actionHandler != null) {
                        factoryHandlers.add(actionHandler);
                    }
                } catch (JSONException je) {
                    throw new ActionHandlerFactoryException(je);
                }
            }

            return factoryHandlers;
        }

        /**
         * Accepts one action object or an array of them and returns a list, possibly empty; input
         * of any other class raises ActionHandlerFactoryException.
         */
        public static List<ActionHandler> factory(Object object) throws ActionHandlerFactoryException {
            if (object instanceof JSONArray) {
                return factoryArray((JSONArray) object);
            } else if (object instanceof JSONObject) {
                List<ActionHandler> retVal = new LinkedList<ActionHandler>();
                ActionHandler handler = factoryObject((JSONObject)object);

                if (handler != null) {
                    retVal.add(handler);
                }

                return retVal;
            }

            throw new ActionHandlerFactoryException(
                    "Unrecognized input class: " + object.getClass().getCanonicalName() + ", expecting a JSONObject or a JSONArray");
        }
    }

    protected JSONObject    config;
    /**
     * Null until setContext is called; run hands whatever is set to handle, so the context must be
     * bound before execution.
     */
    private ActionHandlerContext context;

    public ActionHandler(JSONObject config) {
        this.config = config;
    }

    public JSONObject getConfig() {
        return config;
    }

    public ActionHandler setContext(ActionHandlerContext context) {
        this.context = context;
        return this;
    }

    @Override
    public void run() {
        this.handle(context);
    }

    /**
     * Lets the same handler be submitted where a Callable is needed; always returns null.
     */
    public Void call() {
        this.run();

        return null;
    }

    protected abstract void handle(ActionHandlerContext context);

    /**
     * Returns the first action in data.actions whose "type" equals the type's jsonName ignoring
     * case, or null when none match.
     */
    public static JSONObject findAction(Type type, JSONObject responseJsonObject) throws JSONException {
        JSONObject  action = null;

        JSONArray actions = responseJsonObject.optJSONObject("data").optJSONArray("actions");

        for (int j = 0; j < actions.length(); j++) {
            action = actions.getJSONObject(j);
            if (action.optString("type").equalsIgnoreCase(type.jsonName)) {
                return action;
            }
        }
        return null;
    }

    /**
     * Default allows every run; subclasses override to veto based on current state.
     */
    public boolean canRun(ActionHandlerContext actionHandlerContext) {
        return true;
    }
}
