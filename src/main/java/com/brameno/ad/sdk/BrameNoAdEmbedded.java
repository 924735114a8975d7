/*
 * Embeds a BrameNoAd in the hosting activity's content view, along one chosen edge. start creates
 * the ad and a RelativeLayout overlay that fills android.R.id.content. It copies the key/value
 * pairs into the ad's init map, reads the edge from "embedpos", and registers loaded, stopped and
 * error listeners before calling initAd. When the ad loads, it is started and placed at that edge,
 * sized from getAdSize. On a stop, or on any error except AD_ALREADY_EXISTS, stop() removes the ad
 * and the overlay on the UI thread, and the result listener gets the event name and error code.
 * mIsBusy blocks further starts until stop's runnable clears it.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.NoAdReason;

import java.util.HashMap;

/**
 * Places a BrameNoAd inside the current activity's content view, anchored to one edge. The
 * Context passed to start must be an Activity, because it is cast for findViewById and
 * runOnUiThread.
 */
public final class BrameNoAdEmbedded {
    /**
     * The current ad. stop sets it to null, so callbacks must copy it before calling stop.
     */
    BrameNoAd mBrameNoAd;
    Context mContext;
    RelativeLayout mEmbeddedLayout;
    /**
     * Set true by start and reset to false only at the end of stop's runnable.
     */
    boolean mIsBusy;

    // Where the embedded ad is placed inside the activity content
    static final class ALIGNPOSITION {
        public static final int eAlignButtom;
        public static final int eAlignLeft;
        public static final int eAlignRight;
        public static final int eAlignTop;
        /**
         * Held in the order top, bottom, left, right. values() returns a copy, so callers cannot
         * reorder the shared array.
         */
        private static final int[] VALUES;
        protected ALIGNPOSITION() {
        }
        static {
            eAlignButtom = 2;
            eAlignLeft = 3;
            eAlignRight = 4;
            eAlignTop = 1;
            VALUES = new int[]{eAlignTop, eAlignButtom, eAlignLeft, eAlignRight};
        }

        public static int[] values() {
            return VALUES.clone();
        }
    }

    public BrameNoAdEmbedded() {
        this.mBrameNoAd = null;
        this.mContext = null;
        this.mEmbeddedLayout = null;
        this.mIsBusy = false;
    }

    @SafeVarargs
    public final boolean start(Context context, final RhythmAdResult resultListner, Pair<String, String>... pairArr) {
        if (context == null) {
            return false;
        }
        if (this.mIsBusy) {
            return false;
        }
        this.mContext = context;
        // Clears any earlier ad and overlay. The work is posted through runOnUiThread, which runs
        // it right away only when start is already on the UI thread.
        stop();
        this.mIsBusy = true;
        this.mBrameNoAd = new BrameNoAd(this.mContext);
        if (this.mBrameNoAd == null) {
            return false;
        }
        int alignPosition = ALIGNPOSITION.eAlignButtom;
        HashMap<String, String> hashMap = new HashMap<>();
        int index = 0;
        while (index < pairArr.length) {
            Pair<String, String> pair = pairArr[index];
            // Every pair goes into the init map, including "embedpos". For a repeated key the
            // later value wins, so the last "embedpos" decides the edge.
            hashMap.put(pair.first, pair.second);
            if ("embedpos".equals(pair.first)) {
                int positionIndex;
                String str = pair.second;
                // The hash comparison is a quick pre-check, and each match is confirmed with
                // equals. "top", "left" and "right" map to 0, 1 and 2; any other value, such as
                // "bottom" or "center", gives -1 and falls back to bottom.
                int hashCode = str.hashCode();
                if (hashCode != 115029) {
                    if (hashCode != 3317767) {
                        if (hashCode == 108511772 && str.equals("right")) {
                            positionIndex = 2;
                        } else {
                            positionIndex = -1;
                        }
                    } else if (str.equals("left")) {
                        positionIndex = 1;
                    } else {
                        positionIndex = -1;
                    }
                } else if (str.equals("top")) {
                    positionIndex = 0;
                } else {
                    positionIndex = -1;
                }
                switch (positionIndex) {
                    case 0:
                        alignPosition = ALIGNPOSITION.eAlignTop;
                        break;
                    case 1:
                        alignPosition = ALIGNPOSITION.eAlignLeft;
                        break;
                    case 2:
                        alignPosition = ALIGNPOSITION.eAlignRight;
                        break;
                    default:
                        alignPosition = ALIGNPOSITION.eAlignButtom;
                        break;
                }
            }
            index++;
        }
        // The overlay is added to the content view right away, before the ad loads. The ad view is
        // added only in the loaded callback.
        this.mEmbeddedLayout = new RelativeLayout(this.mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.mEmbeddedLayout.setLayoutParams(layoutParams);
        this.mEmbeddedLayout.requestLayout();
        ViewGroup viewGroup = (ViewGroup) ((Activity) this.mContext).findViewById(android.R.id.content);
        if (viewGroup != null) {
            viewGroup.addView(this.mEmbeddedLayout, layoutParams);
        }
        // The edge is copied to a final local so the anonymous listener can read it.
        final int finalAlignPosition = alignPosition;
        RhythmEventListener loadedListener = new RhythmEventListener() {
            public final void onEvent(RhythmEvent rhythmEvent, HashMap<String, String> hashMap) {
                String eventName = rhythmEvent.toString();
                ((Activity) BrameNoAdEmbedded.this.mContext).runOnUiThread(new Runnable() {
                    public final void run() {
                        try {
                            if (BrameNoAdEmbedded.this.mBrameNoAd != null) {
                                BrameNoAdEmbedded.this.mBrameNoAd.startAd();
                                BrameNoAd.AdSize adSize = BrameNoAdEmbedded.this.mBrameNoAd.getAdSize();
                                RelativeLayout.LayoutParams layoutParams = null;
                                // A top or bottom ad spans the full width and takes its height
                                // from the ad size. A left or right ad spans the full height and
                                // takes its width from the ad size.
                                if (finalAlignPosition == ALIGNPOSITION.eAlignButtom) {
                                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adSize.height);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                } else if (finalAlignPosition == ALIGNPOSITION.eAlignTop) {
                                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adSize.height);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                } else if (finalAlignPosition == ALIGNPOSITION.eAlignLeft) {
                                    layoutParams = new RelativeLayout.LayoutParams(adSize.width, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                } else if (finalAlignPosition == ALIGNPOSITION.eAlignRight) {
                                    layoutParams = new RelativeLayout.LayoutParams(adSize.width, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                }
                                if (layoutParams != null) {
                                    BrameNoAdEmbedded.this.mEmbeddedLayout.addView(BrameNoAdEmbedded.this.mBrameNoAd, layoutParams);
                                    BrameNoAdEmbedded.this.mEmbeddedLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            if (BrameNoAdEmbedded.this.mBrameNoAd != null) {
                                BrameNoAdEmbedded.this.mBrameNoAd.reportException(Thread.currentThread(), e);
                            }
                        }
                    }
                });
            }
        };
        RhythmEventListener stoppedListener = new RhythmEventListener() {
            public final void onEvent(RhythmEvent rhythmEvent, HashMap<String, String> hashMap) {
                String eventName = rhythmEvent.toString();
                // The ad is copied before stop, because stop's runnable may run at once and set
                // mBrameNoAd to null. Its listeners are removed only after the result listener has
                // been told.
                BrameNoAd brameNoAd = BrameNoAdEmbedded.this.mBrameNoAd;
                BrameNoAdEmbedded.this.stop();
                if (resultListner != null) {
                    resultListner.onEvent(eventName, "");
                }
                brameNoAd.removeRhythmEventListeners();
            }
        };
        RhythmEventListener errorListener = new RhythmEventListener() {
            public final void onEvent(RhythmEvent rhythmEvent, HashMap<String, String> hashMap) {
                String eventName = rhythmEvent.toString();
                String str = "";
                BrameNoAd brameNoAd = BrameNoAdEmbedded.this.mBrameNoAd;
                // The error code defaults to an empty string when the map has no "errorCode"
                // entry.
                if (!hashMap.isEmpty() && hashMap.containsKey("errorCode")) {
                    str = hashMap.get("errorCode");
                }
                new StringBuilder().append(eventName).append(": ").append(str);
                // For AD_ALREADY_EXISTS, the ad, the overlay and the listeners are all kept, and
                // only the result listener is informed. Any other code tears everything down.
                if (!str.equals(NoAdReason.AD_ALREADY_EXISTS.toString())) {
                    BrameNoAdEmbedded.this.stop();
                }
                if (resultListner != null) {
                    resultListner.onEvent(eventName, str);
                }
                if (!str.equals(NoAdReason.AD_ALREADY_EXISTS.toString())) {
                    brameNoAd.removeRhythmEventListeners();
                }
            }
        };
        this.mBrameNoAd.addRhythmEventListener(RhythmEvent.AdLoaded, loadedListener);
        this.mBrameNoAd.addRhythmEventListener(RhythmEvent.AdStopped, stoppedListener);
        this.mBrameNoAd.addRhythmEventListener(RhythmEvent.AdError, errorListener);
        this.mBrameNoAd.initAd(hashMap);
        return true;
    }

    /**
     * Needs mContext to be the Activity given to start. It stops the ad, removes the overlay from
     * the content view and clears the busy flag, all on the UI thread.
     */
    public final void stop() {
        ((Activity) this.mContext).runOnUiThread(new Runnable() {
            public final void run() {
                try {
                    if (BrameNoAdEmbedded.this.mBrameNoAd != null) {
                        BrameNoAdEmbedded.this.mBrameNoAd.stopAd();
                        BrameNoAdEmbedded.this.mBrameNoAd = null;
                    }
                    if (BrameNoAdEmbedded.this.mEmbeddedLayout != null) {
                        try {
                            ViewGroup viewGroup = (ViewGroup) ((Activity) BrameNoAdEmbedded.this.mContext).findViewById(android.R.id.content);
                            if (viewGroup != null) {
                                viewGroup.removeView(BrameNoAdEmbedded.this.mEmbeddedLayout);
                            }
                        } catch (Exception e) {
                            BrameNoAdEmbedded.this.mBrameNoAd.reportException(Thread.currentThread(), e);
                        }
                        BrameNoAdEmbedded.this.mEmbeddedLayout = null;
                    }
                } catch (Exception e2) {
                    if (BrameNoAdEmbedded.this.mBrameNoAd != null) {
                        BrameNoAdEmbedded.this.mBrameNoAd.reportException(Thread.currentThread(), e2);
                    }
                }
                // The flag is cleared even if teardown failed, so start can be called again.
                BrameNoAdEmbedded.this.mIsBusy = false;
            }
        });
    }
}
