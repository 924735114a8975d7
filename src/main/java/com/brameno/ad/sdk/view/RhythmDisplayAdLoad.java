/*
 * Parses the owner's display-ad JSON and applies it. It replaces the current media's tracking URLs
 * for the event names it finds, copies the load and display JavaScript onto the owner, builds
 * display event tracking, and loads either a URL or inline HTML into the owner's VPAID web view.
 * All state is read from and written to the shared owner, so the owner's fields must be set before
 * this runs. Any exception goes to the video ad's exception reporter instead of being thrown.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RhythmDisplayAdLoad implements Runnable {

    RhythmDisplayAdLoad(RhythmVideoAdInternal rhythmvideoadinternal) {
        super();
        owner = rhythmvideoadinternal;
    }

    public final void run() {
        try {
            // Nothing happens when no display data is present, and the loading flag is set only
            // once data exists.
            if (!Util.isNull(owner.displayAdDataString)) {
                owner.isDisplayAdDataLoading = true;
                JSONObject displayJSON = new JSONObject(owner.displayAdDataString);
                // Only these event names are copied from the display JSON; any other keys are
                // ignored here.
                String[] tracking = {
                    "Impression", "ClickTracking", "Error", "start", "pause", "resume", "creativeView", "close", "skip"
                };
                AdMedia adMedia = (AdMedia) owner.videoSession.getCurrentMedia();
                if (adMedia != null) {
                    for (int i = 0; i < tracking.length; i++) {
                        String command = tracking[i];
                        if (Util.jsonHasArray(displayJSON, command)) {
                            // The media's existing URL map for this event is emptied and refilled
                            // with one list keyed by the same event name, so display tracking
                            // replaces the old URLs rather than adding to them. For example, a
                            // JSON "start" array of two URLs leaves the "start" map holding one
                            // list of those two trimmed strings.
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
                // Missing keys become empty strings, so the later null-or-empty checks fall
                // through instead of failing.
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
                    owner.javascriptOnLoad = displayJSON.getString("javascriptOnLoad");
                } else {
                    owner.javascriptOnLoad = "";
                }

                if (displayJSON.has("javascriptOnDisplay")) {
                    owner.javascriptOnDisplay = displayJSON.getString("javascriptOnDisplay");
                } else {
                    owner.javascriptOnDisplay = "";
                }
                DisplayEventTracking dET = new DisplayEventTracking();
                if (Util.jsonHasArray(displayJSON, "trackingEvents")) {
                    JSONArray array = displayJSON.getJSONArray("trackingEvents");
                    owner.displayEventTracking = dET.getDisplayTracking(array, owner.rhythmVideoAd);
                }

                // A URL takes priority: HTML is loaded only when no URL is given, and nothing
                // loads when the owner has no web view.
                if (!Util.isNull(url)) {
                    if (owner.rhythmVpaidAdView != null)
                        owner.rhythmVpaidAdView.loadUrl(url);
                } else if (!Util.isNull(html)) {
                    String baseURL;
                    // The base URL defaults to the config value, or to an empty string when that
                    // is absent, and a value in the display JSON overrides both.
                    Object obj = owner.rhythmAdParameters.configKeyValuePairs.get("loadDisplayHtmlBaseUrl");
                    if (obj != null)
                        baseURL = obj.toString();
                    else
                        baseURL = "";
                    if (displayJSON.has("loadDisplayHtmlBaseUrl"))
                        baseURL = displayJSON.getString("loadDisplayHtmlBaseUrl");
                    if (owner.rhythmVpaidAdView != null) {
                        owner.rhythmVpaidAdView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null);
                    }
                }
            }
        } catch (Exception exception) {
            if (owner.rhythmVideoAd != null) {
                owner.rhythmVideoAd.reportException(Thread.currentThread(), exception);
            }
        }
    }

    final RhythmVideoAdInternal owner;
}
