package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RhythmVideoAdInternal$8 implements Runnable {

    RhythmVideoAdInternal$8(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        this$0 = rhythmvideoadinternal;
    }

    public final void run() {
        try {
            // Nothing is loaded and the loading flag stays unset when there is no display data.
            if (!Util.isNull(this$0.displayAdDataString)) {
                this$0.isDisplayAdDataLoading = true;
                JSONObject displayJSON = new JSONObject(this$0.displayAdDataString);
                // Only these keys are copied into the media's tracking table. Other keys in the
                // display JSON are not read here.
                String[] tracking = {
                    "Impression", "ClickTracking", "Error", "start", "pause", "resume", "creativeView", "close", "skip"
                };
                AdMedia adMedia = (AdMedia) this$0.videoSession.getCurrentMedia();
                if (adMedia != null) {
                    for (int i = 0; i < tracking.length; i++) {
                        String command = tracking[i];
                        if (Util.jsonHasArray(displayJSON, command)) {
                            // An existing table entry is cleared and then replaced, so display
                            // data overrides the tracking URLs for that event rather than adding
                            // to them.
                            HashMap urls = adMedia.alltrackingUrlTable.get(command);
                            urls.clear();
                            JSONArray eventArray = displayJSON.getJSONArray(command);
                            urls.put(command, new ArrayList());
                            for (int j = 0; j < eventArray.length(); j++) {
                                ((List) urls.get(command)).add(eventArray.get(j).toString().trim());
                            }
                            new StringBuilder("==============================tracking event and  url for display => ").append(command).append(", ").append(urls);
                        }
                    }
                }
                String url;
                if (displayJSON.has("url")) {
                    url = displayJSON.getString("url");
                } else {
                    url = "";
                }
                String html;
                if (displayJSON.has("html")) {
                    html = displayJSON.getString("html");
                } else {
                    html = "";
                }
                if (displayJSON.has("javascriptOnLoad")) {
                    this$0.javascriptOnLoad = displayJSON.getString("javascriptOnLoad");
                } else {
                    this$0.javascriptOnLoad = "";
                }

                if (displayJSON.has("javascriptOnDisplay")) {
                    this$0.javascriptOnDisplay = displayJSON.getString("javascriptOnDisplay");
                } else {
                    this$0.javascriptOnDisplay = "";
                }
                DisplayEventTracking dET = new DisplayEventTracking();
                // displayEventTracking is left unchanged when no "trackingEvents" array is
                // present.
                if (Util.jsonHasArray(displayJSON, "trackingEvents")) {
                    JSONArray array = displayJSON.getJSONArray("trackingEvents");
                    this$0.displayEventTracking = dET.getDisplayTracking(array, this$0.rhythmVideoAd);
                }

                // A non-empty "url" wins, and "html" is then ignored even when both are present.
                if (!Util.isNull(url)) {
                    if (this$0.rhythmVpaidAdView != null)
                        this$0.rhythmVpaidAdView.loadUrl(url);
                } else if (!Util.isNull(html)) {
                    String baseURL;
                    // The base URL comes from the config by default, and the display JSON's own
                    // value overrides it.
                    Object obj = this$0.rhythmAdParameters.configKeyValuePairs.get("loadDisplayHtmlBaseUrl");
                    if (obj != null)
                        baseURL = obj.toString();
                    else
                        baseURL = "";
                    if (displayJSON.has("loadDisplayHtmlBaseUrl"))
                        baseURL = displayJSON.getString("loadDisplayHtmlBaseUrl");
                    if (this$0.rhythmVpaidAdView != null) {
                        this$0.rhythmVpaidAdView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null);
                    }
                }
            }
        } catch (Exception exception) {
            if (this$0.rhythmVideoAd != null) {
                this$0.rhythmVideoAd.reportException(Thread.currentThread(), exception);
            }
        }
    }

    final RhythmVideoAdInternal this$0;
}
