/*
 * Plays a film in a player fragment and, for non-premium users, inserts SpotX ad groups into
 * playback. The flow runs from onCreate through loadViews to startVideo, which fetches the stream
 * JSON and picks the first stream if its bitrate is under 3000. startVideo then goes either
 * through initAds, which posts an ad setup request, or straight to onVideoSelected, which attaches
 * the VideoFragment and hands it the item, film JSON and ad setup. The fragment asks SpotX for ads
 * and shows each group over the player. After loading or an ad completes, it polls the content
 * position each second and requests more ads at every multiple of adInterval seconds. The activity
 * and fragment share static state: the context, the analytics instance, the ad counter and the
 * SpotX activity object, while isFinishing gates callbacks that arrive after the activity state is
 * saved.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrinia.tv.interfaces.AdEventListener;
import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.User;
import com.velrinia.tv.model.VideoItem;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.velrinia.tv.uihelper.SystemUiHelper;
import com.velrinia.tv.videoplayer.ExtendedMediaController;
import com.velrinia.tv.videoplayer.VideoPlayerController;
import com.velrinia.tv.videoplayer.VideoPlayerWithAdPlayback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.RequestParams;
import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;
import com.brarevio.v3.view.MyInterstitialPresentationController;
import com.brarevio.v3.view.MySpotXActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player activity that plays a film, with SpotX ads for non-premium users.
 *
 */
public class VELRINIAPlayerActivitySpotX extends Activity {
    /**
     * Shared instance that onTimeUpdate feeds with the running ad time and ad duration through
     * setAdsDuration.
     */
    public static MySpotXActivity mySpotXActivity = new MySpotXActivity();
    /**
     * Action of the local broadcasts that getAdsCustomeData sends, each carrying the current ad
     * count.
     */
    public static final String CUSTOM_ACTION = "Brodcast_Reciver";
    private static final String TAG="VELRINIAPlayerActivity";
    /**
     * Tag that lets onVideoSelected find an already attached VideoFragment and reuse it instead of
     * adding a second one.
     */
    private static final String VIDEO_EXAMPLE_FRAGMENT_TAG = "video_example_fragment_tag";
    /**
     * Assigned only in onVideoSelected; it stays null until the first stream response is handled.
     */
    VideoFragment videoFragment;
    private SharedPreferences settings;
    private Film film;
    /**
     * True from onSaveInstanceState until the next onStart; initAds, onVideoSelected and both
     * failure callbacks check it and do nothing while it is set.
     */
    private boolean isFinishing=false;
    /**
     * Static so the nested static VideoFragment can reach it for its progress dialog, broadcasts
     * and ad presentation; it holds the most recently created instance of this activity.
     */
    private static Context mContext;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private VideoItem mVideoItem;
    public boolean comingFromMain;
    /**
     * Number of ads started in the current SpotX group; loadVideo and onGroupComplete reset it to
     * 0, and each ad start increments it.
     */
    public static int currentAds=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_velrinia_player);
        // The analytics instance must exist before loadViews, because loadViews logs through it
        // right away.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("MoviePlayerScreen", "onCreate");
        mFirebaseAnalytics.logEvent("MoviePlayerScreen", bundle);
        // Set before loadViews, because the chain it starts reaches initAds, which measures the
        // screen through this context.
        mContext = this;
        loadViews();
    }

    public void loadViews(){
        // The launching intent must carry the Film under the movie string key; there is no
        // fallback if the extras or the film are absent.
        film=(Film)getIntent().getExtras().getSerializable(getResources().getString(R.string.movie));;
        comingFromMain=false;
        // startVideo writes the resume URL and title into these preferences before each stream
        // request.
        settings = getSharedPreferences("VELRINIAPrefs", 0);
        Bundle bundle = new Bundle();
        bundle.putString("uid", User.getUserId());
        bundle.putString("title", film.getTitle());
        bundle.putString("User", "Played Movie");
        mFirebaseAnalytics.logEvent("VELRINIAPlayerActivity", bundle);
        // A missing type extra means stream type 0, the only type that non-premium users can be
        // rerouted from.
        startVideo(getIntent().getIntExtra("type", 0),film);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Raising the flag here makes pending network callbacks skip their dialogs and fragment
        // transactions until onStart clears it.
        isFinishing=true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the flag lets callbacks and retries that arrive after a restart show dialogs
        // and load the player again.
        isFinishing=false;
    }


    /**
     * Function for start video according to stream type.
     * */
    private void startVideo(final int stream_type, final Film selectedMovie){
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        final boolean selectedQuality=selectedMovie.getHD();
        // The stream URL depends on the film, the film's HD flag and the stream type; the empty
        // string is passed as the second argument.
        String call=selectedMovie.getStreamURL(getBaseContext(),"",selectedQuality,stream_type);
        // commit writes the resume URL and title synchronously, so they are stored even if the
        // request that follows fails.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("resume_url", selectedMovie.getVideoUrl());
        editor.putString("movie_title", selectedMovie.getTitle());
        editor.commit();
        boolean adEnabled=false;
        // Premium users skip this block, so showAds stays false and the stream goes straight to
        // the player without ads.
        if(!User.isPremium()) {

            // Type 0 with the film's ad flag not equal to 1 reroutes a non-premium user: type 2 if
            // the film has a trailer, otherwise type 1. For example, type 0 with ad flag 0 and a
            // trailer recurses once as type 2. That call skips this test and sets adEnabled, so
            // every non-premium request that reaches the network plays with ads.
            if(stream_type==0 && selectedMovie.getAdEnabled()!=1) {
                if (selectedMovie.getHasTrailer())
                    startVideo(2, selectedMovie);
                else
                    startVideo(1, selectedMovie);
                // The rerouted call makes its own request, so this call must stop here to avoid a
                // second fetch.
                return;
            }
            adEnabled=true;
        }
        // A final copy is needed so the anonymous response handler can read the flag.
        final boolean showAds=adEnabled;
        VELRINIAClient.get(call, null, new BIGSTARJSONResponse() {
            @Override
            public void onJSONSuccess(JSONObject json) {
                try {
                    JSONArray jsonArray = new JSONArray();
                    String playUrl="";
                    String hlsPlaylist="";
                    // The film object is expected under items.film; if either key is absent,
                    // getJSONObject throws, the outer catch prints the error, and nothing plays.
                    json=json.getJSONObject("items");
                    json=json.getJSONObject("film");
                    // the resume position (seconds) the details screen sends in its stream info
                    String streamInfo = getIntent().getStringExtra(getString(R.string.stream_info));
                    // The injected position is in seconds and loadVideo multiplies it by 1000
                    // before seeking; a stream info of {"position":95} seeks to 95000 ms. A string
                    // that is not valid JSON throws here and ends in the outer catch.
                    if (streamInfo != null) json.put("position", new JSONObject(streamInfo).optInt("position", 0));

                    jsonArray=json.optJSONArray("streams");
                    hlsPlaylist=json.optString("hls","");
                    // A stream whose bitrate or url cannot be read keeps bitrate 0 and an empty
                    // url. A malformed first entry therefore leaves playUrl empty even when the
                    // entries after it are valid.
                    if(jsonArray!=null && jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject stream = new JSONObject();
                            int streamBitrateInt = 0;
                            String streamUrl = "";
                            try {
                                stream = jsonArray.getJSONObject(i);
                                streamBitrateInt = stream.getInt("bitrate");
                                streamUrl = stream.getString("url");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // only the first stream is used, and only below 3000 bitrate
                            if (i <= 0 && streamBitrateInt < 3000) {
                                playUrl = streamUrl;
                            }
                            Log.v(TAG,"BITRATE Available : "+ streamBitrateInt);
                        }
                    }

                    // With no usable URL the method only logs and returns, so no player is
                    // attached and no dialog is shown. This happens, for example, when the first
                    // stream has bitrate 3500.
                    if(playUrl.isEmpty()){
                        Log.e(TAG,"No url found to play");
                        return;
                    }

                    Log.v(TAG,"Play url: "+playUrl);
                    // mVideoItem is read later by onVideoSelected, so it must be set before either
                    // branch below runs.
                    mVideoItem = new VideoItem(playUrl, selectedMovie.getTitle(), "http://www.streamco.example/vast",null,selectedMovie);
                    // The ad path sends the film JSON through the ad setup request and then to
                    // onVideoSelected with the setup response; the other path passes null as the
                    // ad setup.
                    if(showAds)
                    {
                        initAds(json);
                    }
                    else {
                        onVideoSelected(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(String error) {
                // isFinishing is set in onSaveInstanceState and cleared when the activity starts
                // again. In between no dialog is shown, so a late network failure cannot pop one
                // over a saved activity.
                if(!isFinishing) {
                    alertbox.setMessage(getString(R.string.server_error_playback));
                    // Retry reruns startVideo with the same type and film, including the
                    // preference write and the non-premium rerouting; the same builder is reused
                    // for each dialog.
                    alertbox.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    startVideo(stream_type, selectedMovie);
                                }
                            });
                    alertbox.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            });
                    alertbox.show();
                }
            }
        });
    }

    /**
     * Responsible to Load Vast Setup if Ad is enable for the flow
     * */
    public void initAds(final JSONObject jsonObject){
        // Once state has been saved, no ad setup request is sent and the player is not loaded.
        if(isFinishing == true)
            return;
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        // Math.random lies in [0,1), so the value lies between 1 and 15000; a draw of 0.5 gives
        // 7501. It becomes the cb segment of the URL, so each request, including each retry, gets
        // a different URL.
        int random=(int)(Math.random()*15000+1);
        // The URL has the form base/film/{id}/vast/true/cb/{random}.
        String adSetupUrl = getString(R.string.url_ad_setup)+"/film/"+film.getId()+"/vast/true/cb/"+Integer.toString(random);
        // This local shadows the activity's settings field; the device values below come from the
        // client's preferences, not from the preferences that startVideo writes to.
        SharedPreferences settings = VELRINIAClient.getSettings();
        String deviceId = settings.getString("device_id","#FFFFFF");
        String deviceName = settings.getString("product","");
        // Both sizes stay 0 when the API level is below 14 or the reflective lookup fails.
        Point point = getRealScreenSize(mContext);
        // ad_id falls back to the stored device id, which itself falls back to a fixed default.
        String ad_id = settings.getString("ad_id",deviceId);
        String ad_tracking = settings.getString("ad_tracking","false");

        RequestParams adSetupParams = new RequestParams();
        adSetupParams.put("id",film.getId());
        // The stream id comes from the film JSON and defaults to "0".
        adSetupParams.put("stream_id", jsonObject.optString("streamId","0"));
        adSetupParams.put("width",Integer.toString(point.x));
        adSetupParams.put("height",Integer.toString(point.y));
        adSetupParams.put("make","android");
        adSetupParams.put("model", deviceName);
        // The device_id parameter carries ad_id, and device_dnt carries the ad_tracking string,
        // which defaults to "false".
        adSetupParams.put("device_id", ad_id);
        adSetupParams.put("device_dnt", ad_tracking);
        adSetupParams.put("os","android");
        adSetupParams.put("os_version",Integer.toString(Build.VERSION.SDK_INT));
        adSetupParams.put("host",mContext.getString(R.string.urlAPI));
        adSetupParams.put("stream_url", "");
        adSetupParams.put("page_url", "");
        adSetupParams.put("media_title", film.getTitle());
        Log.i("RequestParams","=>"+adSetupParams.toString());

        VELRINIAClient.post(adSetupUrl,adSetupParams, new BIGSTARJSONResponse() {

            @Override
            public void onJSONSuccess(JSONObject response) {
                Log.i("adSetup_Response","=>"+response.toString());
                 // The setup response becomes the fragment's adNetworks, next to the film JSON.
                 onVideoSelected(jsonObject,response);
            }

            @Override
            public void onFailure(String error) {
                if(isFinishing == true)
                    return;
                alertbox.setMessage(getString(R.string.genre_server_playlist));
                alertbox.setPositiveButton(getString(R.string.server_error_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0,int arg1) {
                                // Retry calls initAds again, which draws a new cb value.
                                initAds(jsonObject);
                            }
                        });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0,int arg1) {
                                finish();
                            }
                        });
                alertbox.show();
            }
        });
    }

    /**
     * Responsible to Choose the type of the Video to play
     * */
    public void onVideoSelected(JSONObject jsonObject) {
        // A null ad setup marks the path without an ad setup response.
        onVideoSelected(jsonObject,null);
    }

    /*
    * Loads the selected video, with the optional ad setup, into the player fragment
    * */
    public void onVideoSelected(final JSONObject jsonObject, final JSONObject adNetworks) {
        // After onSaveInstanceState this returns before any fragment transaction is attempted.
        if(isFinishing == true)
            return;
        videoFragment = (VideoFragment) getFragmentManager()
                .findFragmentByTag(VIDEO_EXAMPLE_FRAGMENT_TAG);

        if (videoFragment == null) {
            videoFragment = new VideoFragment();
            // The commit is only queued here, so a new fragment has no view yet when loadVideo
            // runs below. loadVideo then only stores its arguments. The executePendingTransactions
            // call afterwards creates the view, and initUi replays loadVideo with the stored
            // values.
            getFragmentManager().beginTransaction()
                    .replace(R.id.video_example_container, videoFragment,
                            VIDEO_EXAMPLE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        // Gives the fragment the activity so it can look up the activity's main layout.
        videoFragment.setRootView(this);
        videoFragment.loadVideo(mVideoItem,jsonObject,adNetworks,mVideoItem.getFilm());
        getFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // videoFragment is only assigned in onVideoSelected. Before the first stream response
        // arrives it is still null, and the key goes to super alone.
        if (videoFragment != null) videoFragment.onKeyDown(keyCode,event);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The fragment's seek step is the video duration divided by this value: a 5,400,000 ms film
     * gives 180,000 ms per key press.
     */
    private static final int SCRUB_SEGMENT_DIVISOR = 30;

    /**
     * Lower bound on the seek step; a 60,000 ms video would give 2000 ms, which is raised to 3000.
     */
    private static final int  MIN_SCRUB_TIME = 3000; //3sec

    /**
     * Returns the full display size in pixels, including system decorations, for the ad setup
     * width and height.
     */
    private static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Point outPoint = new Point();
        Display display = windowManager.getDefaultDisplay();
        if(Build.VERSION.SDK_INT >= 17) {
            // From API 17 on, getRealSize reports the real display size directly.
            display.getRealSize(outPoint);
        }
        else if(Build.VERSION.SDK_INT >= 14) {
            try {
                // On API 14 to 16 the raw sizes are read by reflection; any reflection failure is
                // swallowed and leaves the point at (0,0), which is also the result below API 14.
                outPoint.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                outPoint.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return outPoint;
    }

    /**
     * Fragment class for the video playback example.
     */
    public static class VideoFragment extends Fragment implements AdEventListener{

        /**
         * Static nested fragment that owns the player view and controller. It reaches the activity
         * only through the activity's static fields and the view passed to setRootView.
         */
        VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
        private VideoPlayerController mVideoPlayerController;
        private Activity mMainView;
        private LinearLayout mVideoExampleLayout;
        private FrameLayout mPlayerFrame;
        private boolean mVideoFullscreen = false;
        private JSONObject mStreamInfo, mAdNetworks;
        private Film mFilm;
        private TextView mSubtitleView;
        private long lastActionTime = 0;
        private VideoItem mVideoItem;
        ExtendedMediaController.OnCustomUIScreenListener onCustomUIScreenListener;
        private ProgressBar pbLoading;
        /**
         * Multiplier for the next ad threshold; it starts at 1 and grows by one each time polling
         * triggers an ad request.
         */
        private int adIntervalCounter = 1;
        /**
         * Ad spacing in seconds of content time: with the counter at 1, 2 and 3, ads are requested
         * at 480, 960 and 1440 seconds.
         */
        private int adInterval = 480;
        /**
         * Records the content second at which the last ad request was triggered.
         */
        private int SeekPosition;
        SystemUiHelper uiHelper;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video, container, false);

            // SpotX is initialized before the UI, so a later requestForAds finds it ready.
            SpotX.initialize(getActivity());
            initUi(rootView);
            // Must follow initUi, because it registers on the player view that initUi looks up.
            VideoComplete();
             // Created after initUi; the listener's hide callback uses it only once the user is in
             // full screen.
             uiHelper = new SystemUiHelper(getActivity(), 0, 0);

            return rootView;
        }

        private void loadVideo(VideoItem videoItem, JSONObject streamInfo, JSONObject adNetworks, Film film) {
            // A null item is replaced by a fixed item built from literal URLs and the title
            // "Hola"; onVideoSelected always passes the activity's item.
            if(videoItem == null){
                String playUrl = "http://rmcdn.2mdn.net/MotifFiles/html/1248596/android_1330378998288.mp4";
                String adTag = "http://googleads.g.doubleclick.net/pagead/ads?ad_type=standardvideo&client=ca-video-afvtest" +
                        "&description_url=http%3A%2F%2Fstreamco.example&videoad_start_delay=0&hl=en";
                videoItem = new VideoItem(playUrl, "Hola", adTag,null,null);
            }
            mVideoItem = videoItem;

            // Stored so that initUi can replay this call once the view exists.
            mStreamInfo = streamInfo;
            mAdNetworks = adNetworks;
            mFilm = film;

            // The controller exists only after onCreateView; until then this call just stores its
            // arguments.
            if (mVideoPlayerController == null) {
                return;
            }
            mVideoPlayerController.setFilm(mFilm);
            mVideoPlayerController.setStreamInfo(mStreamInfo);
            mVideoPlayerController.setContentVideo(videoItem.getVideoUrl());
            // The resume position is stored in seconds and the player seeks in milliseconds, so 95
            // becomes 95000.
            mVideoPlayerWithAdPlayback.seek(mStreamInfo.optInt("position", 0) * 1000);
            mVideoPlayerController.requestAndPlayAds();

            // A new video starts with no ads counted.
            currentAds = 0;
            // Anonymous users and non-premium users both request SpotX ads; a signed-in premium
            // user gets none.
            if(User.isAnonymous()) {
                // request the ad and show
                requestForAds();

            }else if(!User.isPremium()) {
                // request the ad and show
                requestForAds();
            }
        }

    /**
     * When the content finishes, the hosting activity finishes with it.
     */
    public void VideoComplete(){
        mVideoPlayerWithAdPlayback.setOnContentCompleteListener(new VideoPlayerWithAdPlayback.OnContentCompleteListener() {
            @Override
            public void onContentComplete(){
                Log.d("VideoFinished","VideoFinished");
                getActivity().finish();
            }

        });
    }

        private void requestForAds(){
            final ProgressDialog proDialog;
            // The dialog uses the activity's static context and is dismissed when loading starts,
            // when no group is returned, or when an ad starts.
            proDialog = new ProgressDialog(mContext);
            proDialog.setMessage("Loading ads..");
            proDialog.show();
            String publisher = "YOUR_SPOTX_CHANNEL_ID";
            if (!TextUtils.isEmpty(publisher)) {
                Log.d("Spotx","Channel_NOTNULL");
                // The arguments are the film, the channel id, 3 and 7L, and the callback below.
                new SpotxAdLoader(mFilm, "YOUR_SPOTX_CHANNEL_ID", 3, 7L, new SpotxAdLoader.Callback() {
                    @Override
                    public void adLoadingStarted() {

                        Log.d("Spotx", "ADS_LOADING");
                        proDialog.dismiss();
                        // Each call to getCurrentSeektime starts a separate one-second polling
                        // chain.
                        getCurrentSeektime();
                    }

                    @Override
                    public void adLoadingFinished(@Nullable SpotXAdGroup group) {

                        // With no group, the dialog closes and polling starts, so a later
                        // threshold can request ads again.
                        if (group == null) {
                            Log.d("Spotx", "LOADING_FINISHED");
                            proDialog.dismiss();
                            getCurrentSeektime();
                            return;
                        }else {
                            // The observer is registered before showAd, so the group's start
                            // events reach it.
                            group.registerObserver(new SpotXAdGroup.Observer() {
                                @Override
                                public void onGroupStart() {
                                    Log.d("Spotx", "GROUP_START");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("SpotxStartmethod", "onGroup");
                                    mFirebaseAnalytics.logEvent("SpotxGroupStart", bundle);


                                }

                                @Override
                                public void onStart(SpotXAd ad) {

                                    proDialog.dismiss();
                                    Log.d("Spotx", "ADS_STARTED");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("SpotxStartmethod","onStart");
                                    mFirebaseAnalytics.logEvent("SpotxStart",bundle);
                                    // The counter is raised before broadcasting, so the second ad
                                    // of a group broadcasts 2.
                                    currentAds++;
                                    getAdsCustomeData(currentAds);

                                }

                                @Override
                                public void onComplete(SpotXAd ad) {
                                    Log.d("Spotx","ADS_COMPLETED");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("SpotxStartmethod","onComplete");
                                    mFirebaseAnalytics.logEvent("SpotxStart",bundle);

                                    // On completion the same count is broadcast again and polling
                                    // resumes.
                                    getAdsCustomeData(currentAds);
                                    getCurrentSeektime();
                                }

                                @Override
                                public void onSkip(SpotXAd ad) {


                                }

                                @Override
                                public void onClick(SpotXAd ad) {

                                }

                                @Override
                                public void onError(SpotXAd ad, Error error) {
                                    Log.d("Spotx", "ADS_ERROR");
                                }

                                @Override
                                public void onGroupComplete() {
                                    Log.d("Spotx", "GROUPS_ADS_FINISHED");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("SpotxCompleted","onGroupComplete");
                                    mFirebaseAnalytics.logEvent("SpotxCompleted",bundle);
                                    // The count goes back to 0 for the next group, and playback
                                    // resumes at the saved content position.
                                    currentAds = 0;
                                    resumePlayer();


                                }

                                @Override
                                public void onTimeUpdate(SpotXAd ad, int currentTimeMillis) {
                                    // jsec is the total number of seconds, not the remainder after
                                    // whole minutes: 75,000 ms gives jmin 1 and jsec 75.
                                    long jmin = TimeUnit.MILLISECONDS.toMinutes(currentTimeMillis);
                                    long jsec = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis);
                                    mySpotXActivity.setAdsDuration(jmin,jsec,ad.duration);

                                }
                            });
                            // Display the ad group over the video player.
                            showAd(group);
                        }

                    }
                }).execute();
            }
        }



        /**
         * Sends the count as a local broadcast with action CUSTOM_ACTION and extra key currentAds.
         */
        public void  getAdsCustomeData(int currentAds){
            LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(mContext);
            Intent intent = new Intent(CUSTOM_ACTION);
            intent.putExtra("currentAds",currentAds);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

    /**
     * This method calculates seekposition on which we have to request for ads.
     */
    private void getCurrentSeektime() {

        // A no-argument Handler posts to the looper of the calling thread, so the check runs on
        // that same thread one second later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Polling ends once the player screen has closed.
                if (!isAdded()) return;
                // Content time is in milliseconds; integer division drops the fraction, so 481,900
                // ms counts as 481 s.
                int currentPosinMilisec = mVideoPlayerWithAdPlayback.getCurrentContentTime();
                int currentPosInsec = currentPosinMilisec / 1000;// milisec to sec
                Log.d("CURRENTPOSINSEC",String.valueOf(currentPosInsec));
                // Reaching the threshold requests ads and ends this chain, since only the else
                // branch reschedules. For example, at 481 s with the counter at 1, ads are
                // requested and the next threshold becomes 960 s. After a seek to 1500 s, that
                // threshold is met at the first poll after the ads finish.
                if (currentPosInsec >= adInterval*adIntervalCounter) {
                    SeekPosition = currentPosInsec;
                    Log.d("EIGHTTHTIME", String.valueOf(SeekPosition));
                    requestForAds();
                    adIntervalCounter++;

                } else {
                    getCurrentSeektime();
                }

            }
        }, 1000);

    }

        /**
         * Initializes the Video UI form the inflated XML.
         */
        private void initUi(View rootView) {
            // Every later player call goes through this view, so it must be found before the
            // controller or listener is created.
            mVideoPlayerWithAdPlayback = (VideoPlayerWithAdPlayback) rootView.findViewById(R.id.videoPlayerWithAdPlayback);
            View playPause = rootView.findViewById(R.id.playButton);
            View contentView = rootView.findViewById(R.id.videoContainer);
            mSubtitleView = (TextView) rootView.findViewById(R.id.subtitleView);

            // show the loading indicator when the video player is
            // preparing to play the content
            pbLoading = (ProgressBar) rootView.findViewById(R.id.pb_loading);
            // The indicator starts visible, and the player view is handed control of it.
            pbLoading.setVisibility(View.VISIBLE);
            mVideoPlayerWithAdPlayback.setProgressBar(pbLoading);

            // Routes controller log messages to the activity's log tag.
            VideoPlayerController.Logger videoLogger = new VideoPlayerController.Logger() {
                @Override
                public void log(String message) {
                    Log.i(TAG, message);
                }
            };

            onCustomUIScreenListener = new ExtendedMediaController.OnCustomUIScreenListener() {

                @Override
                public void onFullscreen() {
                    Log.v(TAG, "Go full screen event");
                    // The flag flips on every call; only a call that turns it on requests
                    // landscape, and it also gates hide.
                    mVideoFullscreen = !mVideoFullscreen;

                    if(mVideoFullscreen && mPlayerFrame!=null) {
                        ((Activity) mPlayerFrame.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }

                @Override
                public void onExitFullscreen() {
                    Log.v(TAG, "Exit full screen event");
                }

                @Override
                public void onCaption() {
                    if (mSubtitleView != null) {
                        // Language selection runs only when the layout has a subtitle view.
                        mVideoPlayerController.selectLanguage();
                    }
                }

                @Override
                public void hide() {
                    // System UI is hidden only in full screen and only when it is currently
                    // showing.
                    if(mVideoFullscreen){
                        if(uiHelper.isShowing()){
                            uiHelper.hide();
                        }
                    }

                }

                @Override
                public void show() {

                }
            };

            // The controller joins the player view, play button, container, subtitle view, logger
            // and listener, and takes the ad UI language from resources.
            mVideoPlayerController = new VideoPlayerController(getActivity(), mVideoPlayerWithAdPlayback, playPause,contentView, getString(R.string.ad_ui_lang), null, mSubtitleView, videoLogger,onCustomUIScreenListener);

            // Replays a loadVideo call that arrived before the view existed.
            if (mVideoItem != null) {
                loadVideo(mVideoItem,mStreamInfo,mAdNetworks,mFilm);
            }
        }

        private void showAd(SpotXAdGroup group) {
            // Presents the group over the player through the activity's static context.
            MyInterstitialPresentationController.show(VELRINIAPlayerActivitySpotX.mContext, group, mVideoPlayerWithAdPlayback);

        }

        public void setRootView(final Activity rootView){
            mMainView = rootView;
            // Looks up the activity's main layout.
            mVideoExampleLayout = (LinearLayout) mMainView.findViewById(R.id.main);
        }

        @Override
        public void onPause() {
            if (mVideoPlayerController != null) {
                // Saving happens before super.onPause, while the player still reports its
                // position.
                mVideoPlayerController.savePosition();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            if (mVideoPlayerController != null) {
                Log.d("ONRESUME","RESTORE");
                // Restores the position saved in onPause; the null check covers a resume before
                // the view is created.
                mVideoPlayerController.restorePosition();
            }
            super.onResume();
        }

        public boolean onKeyDown(int keyCode, KeyEvent event){

            int duration, delta;
            duration = mVideoPlayerWithAdPlayback.getDuration();
            // The seek step is the duration divided by the divisor, with MIN_SCRUB_TIME as its
            // lower bound.
            delta = duration / SCRUB_SEGMENT_DIVISOR;

            if (delta < MIN_SCRUB_TIME) {
                delta = MIN_SCRUB_TIME;
            }

            Log.v(TAG,"Player Key Received:"+keyCode+" Duration "+duration+" delta:"+delta);
            // Notifies the UI listener of the key press.
            onCustomUIScreenListener.show();

            switch (keyCode){
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    int currentPos =  mVideoPlayerWithAdPlayback.getCurrentContentTime();
                    Log.d("Dpad","Left");
                    // Left moves back by delta.
                    mVideoPlayerWithAdPlayback.seek(currentPos - delta);
                    lastActionTime = SystemClock.elapsedRealtime();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right moves forward by delta.
                    int newPos =  mVideoPlayerWithAdPlayback.getCurrentContentTime() + delta;
                    Log.d("Dpad","RIGHT");
                    mVideoPlayerWithAdPlayback.seek(newPos);
                    lastActionTime = SystemClock.elapsedRealtime();
                    // Every path returns true, including keys that do nothing here, such as up,
                    // down and center.
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    mVideoPlayerWithAdPlayback.togglePlayback();
                    return true;
                default:
                    return true;
            }
           return true;
        }

        @Override
        public void resumePlayer() {
            mVideoPlayerWithAdPlayback.restorePosition();
            mVideoPlayerWithAdPlayback.play();
        }
    }
}
