/*
 * Sets up the countdown timer from the owner's UI settings. It reads the visibility flag and
 * converts the configured width and height into pixel sizes against the current screen. It then
 * creates and attaches a timer view, and injects the timer image and video duration only when both
 * sizes are positive. Each stage reports its own errors, so a bad size still lets the view be
 * created.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

final class RhythmTimerSetup implements Runnable {

    RhythmTimerSetup(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        owner = rhythmvideoadinternal;
    }

    public final void run() {
        try {
            // Visibility is read whether or not a size is configured.
            owner.isCountDownTimerSetVisible = Util.parseBooleanValue(owner.uiHashMap.get("countDownTimerVisible"));
            new StringBuilder("=============isCountDownTimerSetVisible============").append(owner.isCountDownTimerSetVisible);
            // A size stays zero when the JSON has no width or height or fails to parse, and a zero
            // size later skips timer injection.
            int width = 0;
            int height = 0;
            DisplayMetrics dm = Util.getDisplayMetrics(owner.context);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            // Without a size entry, no timer view is created at all.
            if (owner.uiHashMap.containsKey("countDownTimerSize")) {
                try {
                    String sizeString = owner.uiHashMap.get("countDownTimerSize");
                    if (!Util.isNull(sizeString)) {
                        JSONObject sizeJSON = new JSONObject(sizeString);
                        if (sizeJSON.has("width")) {
                            String widthString = sizeJSON.getString("width").trim();
                            // Each dimension is resolved against its own screen axis by the
                            // owner's size helper.
                            width = owner.getWidgetSize(widthString, screenWidth);
                        }
                        if (sizeJSON.has("height")) {
                            String heightString = sizeJSON.getString("height").trim();
                            height = owner.getWidgetSize(heightString, screenHeight);
                        }
                        new StringBuilder("=============TIMER WIDTH and Height ============")
                                .append(width).append(",").append(height);
                    }
                } catch (JSONException e) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(Thread.currentThread(), e);
                } catch (Exception e) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(Thread.currentThread(), e);
                }

                // This step runs even after a size parse failure, so the view is still added, only
                // with zero sizes.
                try {
                    owner.rhythmTimerView = new RhythmTimerView(owner.context, owner, width, height);
                    owner.addRhythmTimerView();
                    // For example, a width of 0 from a missing key leaves the view added but with
                    // no image or duration injected.
                    if (width > 0 && height > 0) {
                        String imgUrl = owner.uiHashMap.get("countDownTimerUrl");
                        owner.rhythmTimerView.injectTimer(imgUrl, owner.videoSession.duration);
                    }
                } catch (Exception e) {
                    if (owner.rhythmVideoAd != null)
                        owner.rhythmVideoAd.reportException(Thread.currentThread(), e);
                }
            }
        } catch (Exception exception) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(Thread.currentThread(), exception);
        }
    }

    final RhythmVideoAdInternal owner;
}
