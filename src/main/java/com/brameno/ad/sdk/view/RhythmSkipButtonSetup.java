/*
 * Builds the skip or close button for the ad. It reads skippability and back-button permission
 * from the owner's UI config, picks config keys by whether the ad is a display ad, sizes the
 * button from a JSON size entry scaled against the screen, creates the skip view and attaches the
 * skip bar. The button image is loaded only when both sizes come out positive.
 */
package com.brameno.ad.sdk.view;

import android.util.DisplayMetrics;

import com.brameno.ad.sdk.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

final class RhythmSkipButtonSetup implements Runnable {

    final RhythmVideoAdInternal owner;

    RhythmSkipButtonSetup(RhythmVideoAdInternal rhythmvideoadinternal) {
        owner = rhythmvideoadinternal;
    }

    @Override
    public final void run() {
        String sizeKey;
        String urlKey;
        // Both sizes start at 0, so no image is loaded unless the config supplies a usable width
        // and height.
        int buttonHeight = 0;
        int buttonWidth = 0;
        try {
            owner.isSkippable = owner.isSkipButtonVisible();
            owner.allowBackButtonPress = Util.parseBooleanValue(owner.uiHashMap.get("allowDeviceBackButtonPress"));
            new StringBuilder("=============SKIP and Back press============").append(owner.isSkippable).append(",").append(owner.allowBackButtonPress);
            // Display ads use the close-button keys, every other ad the skip-button keys.
            if (owner.isDisplayAd) {
                sizeKey = "closeDisplayButtonSize";
            } else {
                sizeKey = "skipButtonSize";
            }
            if (owner.isDisplayAd)
                urlKey = "closeDisplayButtonUrl";
            else
                urlKey = "skipButtonUrl";
            new StringBuilder("=============isDisplayAd ================= ").append(owner.isDisplayAd);
            DisplayMetrics displaymetrics = Util.getDisplayMetrics(owner.context);
            int widthPixels = displaymetrics.widthPixels;
            int heightPixels = displaymetrics.heightPixels;
            // Without the size key the button is created at 0 by 0 and no image is loaded.
            if (owner.uiHashMap.containsKey(sizeKey)) {
                // Button size comes from the UI config as a JSON object
                try {
                    String sizeJson = owner.uiHashMap.get(sizeKey);
                    // A null or empty size string leaves both sizes at 0.
                    if (!Util.isNull(sizeJson)) {
                        JSONObject jsonobject = new JSONObject(sizeJson);
                        if (jsonobject.has("width")) {
                            String widthValue = jsonobject.getString("width").trim();
                            // getWidgetSize gets the trimmed width string together with the screen
                            // width in pixels, so the result is resolved relative to the screen
                            // width.
                            buttonWidth = owner.getWidgetSize(widthValue, widthPixels);
                        }
                        // Height is read from the "height" entry, scaled against screen height.
                        if (jsonobject.has("height")) {
                            String heightValue = jsonobject.getString("height").trim();
                            buttonHeight = owner.getWidgetSize(heightValue, heightPixels);
                        }
                    }
                } catch (JSONException jsonexception) {
                    if (null != owner.rhythmVideoAd)
                        owner.rhythmVideoAd.reportException(jsonexception);
                } catch (Exception exception) {
                    if (null != owner.rhythmVideoAd)
                        owner.rhythmVideoAd.reportException(exception);
                }
            }
            // The view is created before addSkipBar and regardless of the button size.
            owner.rhythmSkipView = new RhythmSkipView(owner.context, owner, buttonWidth, buttonHeight);
            owner.addSkipBar();
            if (buttonWidth > 0 && buttonHeight > 0) {
                RhythmSkipView rhythmskipview = owner.rhythmSkipView;
                // The chained assignment stores the URL on the view and hands the same value to
                // the loader, which is posted through the view's performOnUiThread; a missing URL
                // key gives null.
                String skipButtonUrl = rhythmskipview.skipButtonUrl = owner.uiHashMap.get(urlKey);
                rhythmskipview.performOnUiThread(new RhythmSkipViewLoader(rhythmskipview, skipButtonUrl));
            }
        } catch (Exception exception) {
            if (null != owner.rhythmVideoAd)
                owner.rhythmVideoAd.reportException(exception);
        }
    }
}
