package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;

import org.json.JSONObject;

/**
 * The server's "info" action: hands the data of a decision to the host app's listeners
 * (onM2mDecisionWithData).
 */
public class DecisionInfoActionHandler extends ActionHandler {

    public DecisionInfoActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(ActionHandlerContext context) {
        // The action's whole config goes unchanged to every registered listener; the context is
        // not used.
        State.singleton().getListenerManager().onM2mDecisionWithData(config);
    }
}
