/*
 * Schedules an advertiser decision network request after the action's "delay", telling it whether
 * a publisher link, a publisher notification and ad notification are currently set in State.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.AdvertiserDecisionNetTask;
import com.nortafen.m2m.internal.util.ExecutorUtil;

import org.json.JSONObject;

public class DecisionActionHandler extends ActionHandler {

    private static String TAG = "inmarket." + DecisionActionHandler.class.getSimpleName();

    public DecisionActionHandler(JSONObject jsonObject) {
        super(jsonObject);

    }

    @Override
    protected void handle(ActionHandlerContext context) {

        // A missing "delay" gives 0.
        long delay = this.config.optLong("delay");

        AdvertiserDecisionNetTask decisionTask = new AdvertiserDecisionNetTask();

        // The flags capture State as it is when handle runs; later changes do not reach this task.
        decisionTask.publisherLink = (State.singleton().getPublisherLink() != null);
        decisionTask.publisherPush = (State.singleton().getPublisherNotify() != null);
        decisionTask.advertiserPush = State.singleton().isAdNotify();

        ExecutorUtil.executeTask(decisionTask, (int)delay);
    }
}
