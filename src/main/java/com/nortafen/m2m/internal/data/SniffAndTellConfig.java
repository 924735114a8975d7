package com.nortafen.m2m.internal.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of a sniff-and-tell survey (the server's "sniff-and-tell" action): which survey,
 * when it began, and the special ranging to do before the next /i-beacon/notify-wild. Read from
 * the app's preferences when built; save() writes them back. Times are as the callers give them.
 */
public class SniffAndTellConfig {
    /**
     * A file of its own, apart from State's, so the clear() in reset removes only these settings.
     */
    private static final String SHARED_PREFS = "m2m.sniffandtell";

    private final Context context;
    private String survey_id;
    private long surveyTimestamp;
    private long range_for_next_notify_wild;
    private long sleep_for_next_notify_wild;
    private long range_for_survey;

    public SniffAndTellConfig(Context context) {
        // Keeps the application context, so holding this object never holds an activity.
        this.context = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        survey_id = prefs.getString("survey_id", null);
        // 0 when the key is unset, as for the ranging times below.
        surveyTimestamp = prefs.getLong("survey_timestamp", 0);
        range_for_next_notify_wild = prefs.getLong("range_for_next_notify_wild", 0);
        sleep_for_next_notify_wild = prefs.getLong("sleep_for_next_notify_wild", 0);
        range_for_survey = prefs.getLong("range_for_survey", 0);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Setters change only the fields; nothing reaches the preferences until save. commit writes
     * before it returns.
     */
    public void save() {
        prefs().edit()
                .putString("survey_id", survey_id)
                .putLong("survey_timestamp", surveyTimestamp)
                .putLong("range_for_next_notify_wild", range_for_next_notify_wild)
                .putLong("sleep_for_next_notify_wild", sleep_for_next_notify_wild)
                .putLong("range_for_survey", range_for_survey)
                .commit();
    }

    /** Forgets the survey and its ranging settings, here and in the preferences. */
    public void reset() {
        survey_id = null;
        surveyTimestamp = 0;
        range_for_next_notify_wild = 0;
        sleep_for_next_notify_wild = 0;
        range_for_survey = 0;
        // Clears every key in this file, not only the five written by save.
        prefs().edit().clear().commit();
    }

    public String getSurvey_id() {
        return survey_id;
    }

    public void setSurvey_id(String survey_id) {
        this.survey_id = survey_id;
    }

    public long getSurveyTimesatamp() {
        return surveyTimestamp;
    }

    public void setSurveyTimesatamp(long surveyTimestamp) {
        this.surveyTimestamp = surveyTimestamp;
    }

    public long getRange_for_next_notify_wild() {
        return range_for_next_notify_wild;
    }

    public void setRange_for_next_notify_wild(long seconds) {
        this.range_for_next_notify_wild = seconds;
    }

    public long getSleep_for_next_notify_wild() {
        return sleep_for_next_notify_wild;
    }

    public void setSleep_for_next_notify_wild(long seconds) {
        this.sleep_for_next_notify_wild = seconds;
    }

    /**
     * There is no getter for this value here; it is only stored by save.
     */
    public void setRange_for_survey(long seconds) {
        this.range_for_survey = seconds;
    }
}
