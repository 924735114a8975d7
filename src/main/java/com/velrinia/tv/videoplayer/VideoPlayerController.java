/*
 * Coordinates a content video player with Google IMA ad playback and reports ad progress to a
 * remote ad log. The constructor sets up one AdsLoader with its error and loaded listeners, reads
 * the device settings, measures the screen and fetches the advertising ID on a background thread.
 * requestAndPlayAds builds a display container, a companion slot and a request. When the SDK hands
 * back an AdsManager, AdsLoadedListener subscribes to its events, pauses and resumes content
 * around ad breaks, and forwards selected events to adEvent. mIsAdPlaying is shared between those
 * event callbacks and the touch handler that pauses or resumes the ad. setAdTagUrl and
 * setStreamInfo must be called before ads are requested.
 */
package com.velrinia.tv.videoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.velrinia.tv.interfaces.PlaybackListner;
import com.velrinia.tv.model.Film;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exercises the VideoAdPlayer, ContentProgressProvider, and IMA SDK by creating
 * an AdsRequest, requesting ads, and responding to state changes.
 */
public class VideoPlayerController {

    private final static String TAG = "VideoController";

    private VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
    private String mCurrentAdTagUrl;
    private SubtitleController mSubtitleController;

    /**
     * mAdID and mAdTracking start with these defaults and are overwritten only when the background
     * advertising-ID lookup in the constructor succeeds.
     */
    private String mAdID = "";
    private String mAdTracking = "false";
    private String mDevice = "android";
    private String mDeviceID = "";
    private String mDeviceModel = "";

    /**
     * Sent as the "duration" parameter of every ad log request that adEvent actually issues.
     */
    private int mLastPosition=0;
    private int mLastPosition_counter;
    private boolean mAdsEnabled = true;

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private AdDisplayContainer mAdDisplayContainer;
    private Logger mLog;
    private Context mContext;

    private TextView mSubtitleView;
    private View mPlayButton;
    private View mPlayPauseToggle;

    /**
     * The listener is read only when a LOADED ad event arrives, so it can be set or replaced at
     * any time; while it is null the notification is skipped.
     */
    public void setPlaybackListner(PlaybackListner playbackListner) {
        this.playbackListner = playbackListner;
    }

    private PlaybackListner playbackListner;

    // Factory class for creating SDK objects.
    private ImaSdkFactory mSdkFactory;

    // Ads container to which companion ads will be rendered.
    private ViewGroup mCompanionViewGroup;

    // Whether an ad is currently playing.
    private boolean mIsAdPlaying;

    private int mPlaybackCounter = 0;

    /**
     * Interface to log messages out.
     */
    public interface Logger {

        /**
         * Receives each message with a trailing newline already appended by log().
         */
        void log(String logMessage);

    }

    /**
     * Creates a new VideoPlayerController.
     *
     * @param context         Context from the activity.
     * @param videoPlayerWithAdPlayback   VideoPlayerWithAdPlayback containing video player.
     * @param playPauseToggle View that will execute pause and play when touched during ad.
     * @param companionViewGroup     ViewGroup in which to place companion ads.
     * @param logger          Optional logger for displaying events as text.
     * @param customUIScreenListener  Optional UiScreenListener in player
     */
    public VideoPlayerController(Context context, VideoPlayerWithAdPlayback videoPlayerWithAdPlayback,
            View playButton,View playPauseToggle,String contentVideoPath,ViewGroup companionViewGroup, TextView subtitleView,
            Logger logger,
            ExtendedMediaController.OnCustomUIScreenListener customUIScreenListener) {

        mContext = context;
        mVideoPlayerWithAdPlayback = videoPlayerWithAdPlayback;

        mPlayButton = playButton;
        mSubtitleView = subtitleView;

        mPlayPauseToggle = playPauseToggle;
        mIsAdPlaying = false;
        mCompanionViewGroup = companionViewGroup;
        mLog = logger;
        // The player owns the UI-screen callback; this controller only forwards it.
        mVideoPlayerWithAdPlayback.setOnCustomUIScreenListener(customUIScreenListener);

        mSdkFactory = ImaSdkFactory.getInstance();
        // One AdsLoader is created per controller and reused by every requestAndPlayAds call, so
        // these loader listeners are attached exactly once rather than once per request.
        mAdsLoader = mSdkFactory.createAdsLoader(mContext);

        // Loader-level failures, such as a failed ad request, fall back to the content video so
        // playback does not stall on an ad that never arrives.
        mAdsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            public void onAdError(AdErrorEvent event) {
                log("Ad Error:  " + event.getError().getMessage() + " Code:" + event.getError().getErrorCode());
                resumeContent();
            }
        });

        AdsLoadedListener mAdsLoadedListener = new AdsLoadedListener();
        mAdsLoader.addAdsLoadedListener(mAdsLoadedListener);

        // Telling the loader that content has ended lets the SDK play any ads scheduled after the
        // content.
        mVideoPlayerWithAdPlayback.setOnContentCompleteListener(new VideoPlayerWithAdPlayback.OnContentCompleteListener() {
            @Override public void onContentComplete() {
                mAdsLoader.contentComplete();
                Log.d(TAG,"VideoPlayerController:");
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A missing device_id falls back to a fixed default string and a missing product to an
        // empty string.
        SharedPreferences mSettings = VELRINIAClient.getSettings();
        mDeviceID = mSettings.getString("device_id", "#FFFFFF");
        mDeviceModel = mSettings.getString("product", "");

        // The screen size is measured once, at construction, and not refreshed later.
        mScreen = getRealScreenSize();

        // Read Ad Advertising ID
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks on Google Play services, which is why it runs on
                    // its own thread; if any listed exception is thrown, the stack trace is
                    // printed and both ad fields keep their defaults.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    if (adInfo != null ){
                        mAdID = adInfo.getId();
                        // Stored as a string flag: "true" when the user has limited ad tracking,
                        // otherwise "false".
                        mAdTracking = adInfo.isLimitAdTrackingEnabled()?"true":"false";
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void selectLanguage(){
        // This is a no-op while no subtitle controller has been set.
        if (mSubtitleController != null) mSubtitleController.selectLanguage();
    }

    private void log(String message) {
        if (mLog != null) {
            mLog.log(message + "\n");
        }
    }

    /**
     * Pause the currently playing content video in response to the start of a
     * new ad break.
     */
    private void pauseContent() {
        // The player is paused first, then the flag is raised, and only then is the touch handler
        // installed, so a touch can only toggle an ad that has already taken over the player.
        mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
        mIsAdPlaying = true;
        setPlayPauseOnAdTouch();
    }

    /**
     * Resume the current content video in response to all ads completing.
     */
    private void resumeContent() {
        // This is also reached from both ad error listeners and when no tag URL is set, so it can
        // run without a matching pauseContent call.
        Log.v(TAG,"Resume content playback....????.");
        mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
        mIsAdPlaying = false;
        removePlayPauseOnAdTouch();
    }

    public void setAdTagUrl(String adTagUrl){
        mCurrentAdTagUrl = adTagUrl;
    }

    public String getAdTagUrl(){
        return mCurrentAdTagUrl;
    }

    /**
     * Bypass the UI to immediately request and play ads.
     */
    public void requestAndPlayAds() {
        // This will remove the play button once clicked.
        mPlayButton.setVisibility(View.GONE);

        // With no tag URL, no ad request is made and the content starts straight away.
        if (mCurrentAdTagUrl == null || mCurrentAdTagUrl == "") {
            log("No VAST ad tag URL specified");
            resumeContent();
            return;
        }

        // Any previous manager is destroyed before a new request, so two managers never drive the
        // same ad player.
        if (mAdsManager != null) mAdsManager.destroy();

        // Signals the loader that the earlier content has finished before the new request is
        // issued.
        mAdsLoader.contentComplete();

        // Create an ad display container for ad rendering.
        mAdDisplayContainer = mSdkFactory.createAdDisplayContainer();
        // Pass the ad display container to the VideoPlayerWithAdPlayback.
        mAdDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        // Pass the views that you want the IMA SDK to register for click tracking
        mAdDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());

        // Set up companion ad so it is loaded with the AdsRequest.
        CompanionAdSlot companionAdSlot = mSdkFactory.createCompanionAdSlot();
        // Companion ads render into the view group supplied to the constructor.
        companionAdSlot.setContainer(mCompanionViewGroup);

        // 728x90 leaderboard companion slot
        companionAdSlot.setSize(728, 90);

        // Only one companion slot is offered, so the SDK can place at most one companion ad.
        ArrayList<CompanionAdSlot> companionSlots = new ArrayList<CompanionAdSlot>();
        companionSlots.add(companionAdSlot);
        mAdDisplayContainer.setCompanionSlots(companionSlots);


        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(mCurrentAdTagUrl);
        request.setAdDisplayContainer(mAdDisplayContainer);
        // The content progress provider lets the SDK time ad breaks against the content position.
        request.setContentProgressProvider(mVideoPlayerWithAdPlayback.getContentProgressProvider());

        // Request the ad.  After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    /**
     * Set the ad player to play/pause in response to a touch event.
     * Used to emulate clicking on the player for mobile devices.
     */
    private void setPlayPauseOnAdTouch() {
        // Only ACTION_DOWN is consumed, so one tap toggles once; other actions return false and
        // pass through. If no manager exists, the tap is still consumed but does nothing.
        mPlayPauseToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mAdsManager != null) {
                        // mIsAdPlaying is updated by the PAUSED and RESUMED events, so repeated
                        // taps alternate between pause and resume.
                        if (mIsAdPlaying) {
                            mAdsManager.pause();
                        } else {
                            mAdsManager.resume();
                        }
                    }

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Remove the touch event for playing/pausing ads.
     */
    private void removePlayPauseOnAdTouch() {
        mPlayPauseToggle.setOnTouchListener(null);
    }

    public void setContentVideo(String videoPath){
        mVideoPlayerWithAdPlayback.setContentVideoPath(videoPath);
    }

    public void savePosition() {
        mVideoPlayerWithAdPlayback.savePosition();
    }

    public void restorePosition() {
        mVideoPlayerWithAdPlayback.restorePosition();
    }

    /**
     * mAdPool holds ad entries whose "Id" and "AdNetworkId" are reported by adEvent for the entry
     * at mAdPoolIndex.
     */
    private JSONObject mAdNetworks;
    private JSONArray mAdPool;
    private JSONObject mFailOverAdTag;
    private JSONObject mAdTag;
    private JSONObject mStreamInfo;

    /**
     * Once set to true by an "adStarted" report, this stays true for the life of the controller,
     * so every later adCompleted is sent.
     */
    private boolean adStarted = false;
    private int mAdLastPosition=0;
    private int mAdConsecutiveCounter=0;
    private int mAdCounter = -1;
    /**
     * These defaults apply until setStreamInfo supplies values from the stream data.
     */
    private int mAdInterval = 600;
    private int mAdCluster = 1;
    private int mAdClusterPreroll = 1;
    private int mAdClusterMidroll = 1;
    private int mAdsTried = 1;
    private int mAdsTriedLimit = 3;
    private int mAdsPlayed = 0;
    private int mAdPoolIndex = 0;

    /**
     * Builds the report parameters, then either records the event locally or sends it to
     * updateAdLog. For example, a pool entry {"Id":"12","AdNetworkId":"3"} at the current index
     * yields ad_id=12 and adNetwork=3; with no pool or no entry, both are "0".
     */
    private void adEvent(String eventName) {

        String EVENT_NAME = eventName;
        String ADNETWORK = "0";
        String ID = "0";

        RequestParams params = new RequestParams();

        if (mAdPool != null ) {
            JSONObject item = mAdPool.optJSONObject(mAdPoolIndex);
            if (item != null) {
                ID = item.optString("Id", "0");
                ADNETWORK = item.optString("AdNetworkId", "0");
            }
        }

        // The timestamp is in whole seconds. cb is Math.random() in [0,1) times 15000 plus 1,
        // truncated, so it is a value from 1 to 15000 that varies between otherwise identical
        // requests.
        long current_time = System.currentTimeMillis()/1000;
        int cb = (int) (Math.random() * 15000 + 1);
        // mStreamInfo is dereferenced unconditionally here, so setStreamInfo must have been called
        // before any ad event is reported.
        params.add("id",mStreamInfo.optString("streamId", "0"));
        params.add("ad_id", ID);
        params.add("duration", Integer.toString(mLastPosition));
        params.add("event", EVENT_NAME);
        params.add("adNetwork", ADNETWORK);
        params.add("version", "1");
        params.add("timeStamp", Long.toString(current_time));
        params.add("cb", Integer.toString(cb));

        // adStarted marks the flag and is then sent. An adCompleted before any adStarted is
        // dropped. adFirstQuartile only increments mAdsPlayed and is never sent. Every other event
        // is sent.
        if (EVENT_NAME.equals("adStarted")){
            adStarted = true;
        } else  if (!adStarted && EVENT_NAME.equals("adCompleted")){
            return;
        } else if (EVENT_NAME.equals("adFirstQuartile")){
            mAdsPlayed++;
            Log.v(TAG,"Ad Playback reported: " + EVENT_NAME);
            return;
        }

        Log.v(TAG,"Report Ad Log: " + EVENT_NAME);

        // The response is only logged: a false items.status returns quietly, and a malformed body
        // prints the JSONException.
        VELRINIAClient.get("updateAdLog", params, new BIGSTARJSONResponse() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject obj = response.getJSONObject("items");
                    if (!obj.getBoolean("status")) {
                        return;
                    }
                    Log.v(TAG,"Success, updating Ad Log");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.w(TAG, "onSuccess(int, Header[], String) was not overriden, but callback was received");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.v(TAG,"Success, updating Ad Log - Array");
            }

            @Override
            public void onFailure(String message) {
                Log.v(TAG,"Failed, Ad Log Error: " + message);
            }
        });
    }

    public void setStreamInfo(JSONObject data){
        mStreamInfo = data;

        // Each key is optional; a missing key keeps the current value. For example, stream data
        // without "adInterval" leaves 600.
        mAdInterval = mStreamInfo.optInt("adInterval",mAdInterval);
        mAdCluster = mStreamInfo.optInt("adCluster",mAdCluster);
        mAdClusterPreroll = mStreamInfo.optInt("adClusterPreroll",mAdClusterPreroll);
        mAdClusterMidroll = mStreamInfo.optInt("adClusterMidroll",mAdClusterMidroll);
    }

    private Film mFilm;

    public void setFilm(Film data) {
        mFilm = data;
        // Choosing a new film switches subtitle display off in the player.
        mVideoPlayerWithAdPlayback.setShowSubtitles(false);

    }

    private Point mScreen;
    /**
     * On API 17 and above, getRealSize gives the full display size, including system decoration
     * areas. On API 14–16, the raw width and height are read by reflection, and any reflection
     * failure leaves them at 0. Below 14, the result is 0x0.
     */
    private Point getRealScreenSize() {
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                size.x = (int) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (int) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {} catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {}
        }
        return size;
    }

    /**
     * Listens for ad events from the AdsManager and handles LOADED callbacks.
     */
    private class AdsLoadedListener implements AdsLoader.AdsLoadedListener {
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // The new manager replaces the stored reference, which the touch handler and
            // ALL_ADS_COMPLETED then use.
            mAdsManager = adsManagerLoadedEvent.getAdsManager();
            mAdsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                public void onAdError(AdErrorEvent event) {
                    log("Ad Error: " + event.getError().getMessage());
                    resumeContent();
                }
            });

            mAdsManager.addAdEventListener(new AdEvent.AdEventListener() {
                @Override
                public void onAdEvent(AdEvent event) {
                    log("Event: " + event.getType());
                    log("Event: adData " + event.getAdData() + "/" + event.getAd());

                    try {
                        Bundle params = new Bundle();
                        params.putString("EventType", String.valueOf(event.getType()));
                    } catch(Exception e){

                    }

                    switch (event.getType()) {
                        case LOADED:
                            // The listener is notified before start, and adRequestSuccess is
                            // reported before adStarted, so the adStarted flag is set before any
                            // later adCompleted arrives.
                            if (playbackListner!=null) playbackListner.OnPlaybackStarted();
                            mAdsManager.start();
                            adEvent("adRequestSuccess");
                            adEvent("adStarted");
                            break;
                        case FIRST_QUARTILE:
                            adEvent("adFirstQuartile");
                            break;
                        case CONTENT_PAUSE_REQUESTED:
                            // This event indicates the ad has started - the video player
                            // can adjust the UI, for example display a pause button and
                            // remaining time.
                            mIsAdPlaying = true;
                            // pauseContent also sets mIsAdPlaying and installs the touch toggle.
                            pauseContent();
                            break;
                        case CONTENT_RESUME_REQUESTED:
                            // This event indicates the ad has finished - the video player
                            // can adjust the UI, for example display a pause button and
                            // remaining time.
                            mIsAdPlaying = false;
                            // resumeContent clears the flag and removes the touch toggle.
                            resumeContent();
                            break;
                        case PAUSED:
                            mIsAdPlaying = false;
                            break;
                        case RESUMED:
                            mIsAdPlaying = true;
                            break;
                        case ALL_ADS_COMPLETED:
                            if (mAdsManager != null) {
                                // Nulling the manager makes the touch handler ignore taps until a
                                // new ad request loads a manager.
                                mAdsManager.destroy();
                                mAdsManager = null;
                            }
                            // Sent only if adStarted was reported earlier, per the filter in
                            // adEvent.
                            adEvent("adCompleted");
                            break;
                        default:
                            break;
                    }
                }
            });

            // init is called after both listeners are attached, so the LOADED event that triggers
            // start is not missed.
            mAdsManager.init();
        }
    }
}
