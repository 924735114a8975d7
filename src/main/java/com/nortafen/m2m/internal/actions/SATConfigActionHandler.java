/*
 * Stores sniff-and-tell ranging settings from its config and then starts a special beacon ranging
 * run with them. `handle` saves the sleep time, range time, survey id and the current time as the
 * survey timestamp. It then passes the saved sleep and range values, cast to int, to
 * `BeaconService.doSpecialRanging`.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.beaconservice.BeaconService;
import com.nortafen.m2m.internal.data.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.LocationManager;
import com.nortafen.m2m.internal.log.Log;

import java.util.Date;

import org.json.JSONObject;

public class SATConfigActionHandler extends ActionHandler {
    private Context configContext = null;
    private static String TAG = "inmarket." + SATConfigActionHandler.class.getSimpleName();

    public SATConfigActionHandler(JSONObject config) {
        super(config);
    }
    @Override
    protected void handle(ActionHandlerContext context) {
        configContext = context.androidContext();

        SniffAndTellConfig satConfig = new SniffAndTellConfig(context.androidContext());

        // `wait` and `wildInt` are used only in the log line below.
        int wait = (int)config.optLong("sleep_before_range_time", 0);
        int wildInt = (int) LocationManager.singleton(context.androidContext()).getCurrentInterval(context.androidContext());

        Log.PUB_INFO.i("inmarket.M2M", "static startSleeping() SPECIAL entered for " + configContext.getPackageName() + " for " + wildInt + " with " + wait);

        satConfig.setRange_for_next_notify_wild(config.optLong("next_range_time", 0));
        satConfig.setSleep_for_next_notify_wild(config.optLong("sleep_before_range_time", 0));
        satConfig.setSurvey_id(config.optString("survey_id", null));

        // Milliseconds since the epoch.
        satConfig.setSurveyTimesatamp((new Date()).getTime());
        satConfig.save();
        // The values are read back from `satConfig` after saving; when the config keys are
        // missing, both are 0.
        BeaconService.doSpecialRanging(configContext, (int)satConfig.getSleep_for_next_notify_wild(), (int) satConfig.getRange_for_next_notify_wild());
    }
}
