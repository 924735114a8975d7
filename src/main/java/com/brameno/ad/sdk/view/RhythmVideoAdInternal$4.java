package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

final class RhythmVideoAdInternal$4 implements Runnable {

    RhythmVideoAdInternal$4(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        this$0 = rhythmvideoadinternal;
    }

    public final void run() {
        try {
            this$0.isCountDownTimerSetVisible = Util.parseBooleanValue((String) this$0.uiHashMap.get("countDownTimerVisible"));
            new StringBuilder("=============isCountDownTimerSetVisible============").append(this$0.isCountDownTimerSetVisible);
            int width = 0;
            int height = 0;
            DisplayMetrics dm = Util.getDisplayMetrics(this$0.context);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            // Without a "countDownTimerSize" entry no timer view is created at all.
            if (this$0.uiHashMap.containsKey("countDownTimerSize")) {
                try {
                    String sizeString = (String) this$0.uiHashMap.get("countDownTimerSize");
                    // A missing size, or a size that fails to parse, leaves width and height at 0.
                    // The view is still built below, but it gets no timer image.
                    if (!Util.isNull(sizeString)) {
                        JSONObject sizeJSON = new JSONObject(sizeString);
                        if (sizeJSON.has("width")) {
                            String widthString = sizeJSON.getString("width").trim();
                            // Width is resolved against the screen width and height against the
                            // screen height, so each axis uses its own reference.
                            width = this$0.getWidgetSize(widthString, screenWidth);
                        }
                        if (sizeJSON.has("height")) {
                            String heightString = sizeJSON.getString("height").trim();
                            height = this$0.getWidgetSize(heightString, screenHeight);
                        }
                        new StringBuilder("=============TIMER WIDTH and Height ============")
                                .append(width).append(",").append(height);
                    }
                } catch (JSONException e) {
                    if (this$0.rhythmVideoAd != null)
                        this$0.rhythmVideoAd.reportException(Thread.currentThread(), e);
                } catch (Exception e) {
                    if (this$0.rhythmVideoAd != null)
                        this$0.rhythmVideoAd.reportException(Thread.currentThread(), e);
                }

                // This runs even after a parse failure, so the timer view can exist with a 0 by 0
                // size.
                try {
                    this$0.rhythmTimerView = new RhythmTimerView(this$0.context, this$0, width, height);
                    this$0.addRhythmTimerView();
                    // The timer is injected only when both sizes are positive. A size given for
                    // just one axis leaves the other at 0 and skips injection.
                    if (width > 0 && height > 0) {
                        String imgUrl = (String) this$0.uiHashMap.get("countDownTimerUrl");
                        // The countdown takes its length from the current session's duration.
                        this$0.rhythmTimerView.injectTimer(imgUrl, this$0.videoSession.duration);
                    }
                } catch (Exception e) {
                    if (this$0.rhythmVideoAd != null)
                        this$0.rhythmVideoAd.reportException(Thread.currentThread(), e);
                }
            }
        } catch (Exception exception) {
            if (this$0.rhythmVideoAd != null)
                this$0.rhythmVideoAd.reportException(Thread.currentThread(), exception);
        }
    }

    final RhythmVideoAdInternal this$0;
}
