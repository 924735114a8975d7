/*
 * Shows one film's detail screen and plays its stream, either on the device or on a cast receiver.
 * The film comes from the launching intent and fills the views. Separate requests then load the
 * user's rating, playlist and like state, and prefetch a stream URL chosen from the measured
 * connection quality. The play button opens a local player with the prefetched URL; when a cast
 * session is connected, it fetches the URL again, loads it on the receiver and, for non-premium
 * users, asks the receiver for a pre-roll ad over a custom message channel. Asynchronous network
 * and cast callbacks write the fields that click handlers later read, including video_url,
 * streamId, isInPlaylist, playbackLocation and mCastSession. The menu item fields are set in
 * onCreateOptionsMenu and read by the network callbacks that change their icons.
 */
package com.velrinia.tv.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrinia.tv.R;
import com.velrinia.tv.chromecast.ExpandedControlsActivity;
import com.velrinia.tv.fragments.EpisodesViewFragment;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.AdHelper;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.Utils;
import com.velrinia.tv.views.DynamicImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Handles the play button through its own onClick and receives episode taps from the episodes
 * fragment through onEpisodeSelected.
 */
public class MovieDetailActivity extends AppCompatActivity implements View.OnClickListener,
        EpisodesViewFragment.OnEpisodeSelectedListener
{
    private       Toolbar     mToolbar;
    private       String      title               = "";
    private       DynamicImageView ivFeatured;
    private       ImageView   ivPlay;
    private       RatingBar   rbRate;
    /**
     * Set only from the "film" extra in onCreate; nearly every method reads its id, title or
     * stream path without a null check.
     */
    private       Film                     film;
    /**
     * Starts false, is set from the user-detail response and flips after each successful toggle;
     * addToPlayList reads it to choose between the remove and add calls.
     */
    private       boolean                  isInPlaylist = false;
    private       String                   TAG          = "MovieDetailActivity";
    /**
     * The last stream URL picked by getVideoUrlAndPlay; it stays empty until a response yields a
     * usable stream, and an episode fetch overwrites the film's URL.
     */
    private       String                   video_url    = "";
    private       int ACTION_PLAYLIST_DELETE = 0;
    private       int ACTION_PLAYLIST_ADD = 1;
    private       Context                  context;

    private       MenuItem    menuAddToPlaylist;
    private       MenuItem    menuFavorite, menuForward;

    /**
     * Starts as UNKNOWN and is replaced on each bandwidth change; getVideoUrlAndPlay maps it to a
     * stream index limit when a response arrives.
     */
    private       ConnectionQuality mConnectionClass = ConnectionQuality.UNKNOWN;
    private       ConnectionClassManager mConnectionClassManager;
    private       DeviceBandwidthSampler mDeviceBandwidthSampler;
    private       ConnectionChangedListener mListener;

    /**
     * Taken from the "streamId" field of the latest stream response and handed to the local player
     * with the URL.
     */
    private       int           streamId = 0;

    //Casting
    private CastContext                                 mCastContext;
    private CastSession                                 mCastSession;
    private IntroductoryOverlay                         mIntroductoryOverlay;
    private CastStateListener                           mCastStateListener;
    private MenuItem                                    mediaRouteMenuItem;
    /**
     * Built once at construction, so onResume and onPause add and remove the same listener
     * instance.
     */
    private final SessionManagerListener<CastSession>   mSessionManagerListener    = new MySessionManagerListener();
    /**
     * Chooses the play path in onClick; onResume and the session callbacks keep it in step with
     * the cast connection.
     */
    PlaybackLocation                                    playbackLocation           = PlaybackLocation.LOCAL;
    private MiniControllerFragment                      miniControllerFragment;
    private FirebaseAnalytics                            mFirebaseAnalytics;

    AdView                                              adView1, adView2;

    /**
     * Only records the newest quality reported by the shared connection-class manager; it receives
     * reports only between onResume and onPause.
     */
    private class ConnectionChangedListener
            implements ConnectionClassManager.ConnectionClassStateChangeListener {

        @Override
        public void onBandwidthStateChange(ConnectionQuality bandwidthState) {
            // The log runs before the assignment, so it prints the quality being replaced, not the
            // new one.
            Log.v(TAG, "Connection speed updated. " + mConnectionClass.toString());
            mConnectionClass = bandwidthState;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_movie_detail_layout);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MovieDetailActivity.this);
        // Logs an analytics event named by TAG with the entry method, once for each creation of
        // the activity.
        Bundle bundle = new Bundle();
        bundle.putString("method", "onCreate");
        mFirebaseAnalytics.logEvent(TAG, bundle);

        context = MovieDetailActivity.this;

        initialize();

        ivPlay = (ImageView) findViewById(R.id.iv_play);
        ivPlay.setOnClickListener(this);
        ivFeatured = (DynamicImageView) findViewById(R.id.iv_featured);
        rbRate = (RatingBar) findViewById(R.id.rb_rate);
        // The listener acts only on user changes; the setRating calls made in code pass fromUser
        // as false, so restoring or loading a rating never sends a new rating.
        rbRate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                if (fromUser)
                {
                    rateFilm(film.getId(), (int)rating);
                }
            }
        });

        // Both checks are needed: extras can be null, and extras can exist without a "film"
        // parcel.
        if(getIntent().getExtras() != null && getIntent().getExtras().getParcelable("film") != null)
        {
            film = getIntent().getExtras().getParcelable("film");
            // The request runs asynchronously, so its rating may replace the average set a few
            // lines below once it returns.
            getUserMovieDetails(film.getId());
            Glide.with(this.context).load(film.getFeaturedImage()).apply(new RequestOptions().placeholder(R.drawable.featured_holder_movie_detail)).into(ivFeatured);
            rbRate.setRating(film.getRating());
            TextView RatingText = (TextView)findViewById(R.id.RatingText);
            // %.1f rounds to one decimal in the default locale, so an average of 3.46 is shown as
            // 3.5.
            String formattedRatings = String.format("%.1f", film.getRating() );
            // The count is cast to int, so a rates value of 12.0 prints as 12.
            RatingText.setText("(" + getString(R.string.movie_details_ratings) + (int) film.getRates() + ", " + getString(R.string.movie_details_rating_overall) + formattedRatings + ")");
            TextView tv_title = (TextView)findViewById(R.id.title);
            tv_title.setText(film.getTitle());
            TextView tv_director = (TextView)findViewById(R.id.director);
            // Each label keeps its layout text as a bold prefix, and the film value follows it;
            // the value is also parsed as HTML, so tags in the data are rendered, not shown.
            tv_director.setText(Html.fromHtml("<b>" + tv_director.getText() + " </b> " + film.getDirector()));
            TextView tv_language = (TextView)findViewById(R.id.language);
            tv_language.setText(Html.fromHtml("<b>" + tv_language.getText() + " </b> " + film.getLanguage()));
            TextView tv_released = (TextView)findViewById(R.id.released);
            tv_released.setText(Html.fromHtml("<b>" + tv_released.getText() + " </b> " + film.getReleasedate()));
            TextView tv_genre = (TextView)findViewById(R.id.genre);
            tv_genre.setText(Html.fromHtml("<b>" + tv_genre.getText() + " </b> " + film.getGenre()));
            TextView tv_cast = (TextView)findViewById(R.id.starring);
            tv_cast.setText(Html.fromHtml("<b>" + tv_cast.getText() + " </b> " + film.getCast()));
            TextView tv_description = (TextView)findViewById(R.id.description);
            tv_description.setText(Html.fromHtml("<b>" + tv_description.getText() + " </b> " + film.getDescription()));

            // The episodes fragment is added only for films that report episodes; its taps come
            // back through onEpisodeSelected.
            if(film.getHasEpisodes())
            {
                showEpisodes();
            }
        }

        adView1 = (AdView) findViewById(R.id.adView1);
        adView2 = (AdView) findViewById(R.id.adView2);
        // Banners are hidden only for a logged-in premium user; anonymous users and non-premium
        // users both get the two rectangles.
        UserSessionManager session = new UserSessionManager(context);
        if (session.getUserSession() != null)
        {
            if (session.getUserSession().isPremium())
            {
                adView1.setVisibility(View.GONE);
                adView2.setVisibility(View.GONE);
            } else {
                AdHelper.displayBannerRectangle(context, TAG, adView1);
                AdHelper.displayBannerRectangle(context, TAG, adView2);
            }
        } else {
            AdHelper.displayBannerRectangle(context, TAG, adView1);
            AdHelper.displayBannerRectangle(context, TAG, adView2);
        }

        // Prefetches the film's stream with playOnCast false; episodePath is still null here, so
        // the response only stores video_url and streamId and starts no playback. Without
        // connectivity this call closes the activity.
        getVideoUrlAndPlay(film.getStreamURL(context, "", film.getHD(), 0), false);

        // Sampling starts here for the whole activity lifetime, while the quality listener is
        // registered only between onResume and onPause.
        mConnectionClassManager = ConnectionClassManager.getInstance();
        mDeviceBandwidthSampler = DeviceBandwidthSampler.getInstance();
        mListener = new ConnectionChangedListener();
        mDeviceBandwidthSampler.startSampling();

        // Any state other than no devices available tries to show the cast-button introduction;
        // the overlay method itself returns quietly until the cast menu item exists and is
        // visible.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                if (newState != CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay();
                }
            }
        };

        mCastContext = CastContext.getSharedInstance(this);
        // isCastAdEnabled is a field initializer, so it already holds its value when onCreate
        // runs; the mini controller is looked up only when it is true.
        if(isCastAdEnabled) miniControllerFragment = (MiniControllerFragment) getSupportFragmentManager().findFragmentById(R.id.cast_mini_controller);
    }


    /**
     * Installs the toolbar as the action bar with a back arrow that runs onBackPressed.
     */
    public void initialize()
    {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // title is still its empty initial value here, so the bar shows no text.
        getSupportActionBar().setTitle(title);

        mToolbar.setNavigationIcon(R.mipmap.ic_navigate_before_white_36dp);
        mToolbar.invalidate();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // One AdRequest is built and used for both banners, and it is rebuilt on every resume, so
        // returning to the screen reloads both.
        AdRequest adRequest = new AdRequest.Builder().build();
        if(null != adView1 && null != adView2)
        {
            adView1.loadAd(adRequest);
            adView2.loadAd(adRequest);
        }

        // Paired with the remove call in onPause, so bandwidth changes are only recorded while the
        // screen is in the foreground.
        mConnectionClassManager.register(mListener);

        mCastContext.addCastStateListener(mCastStateListener);
        // Both cast listeners are added here and removed in onPause in the same pairing.
        mCastContext.getSessionManager().addSessionManagerListener(
                mSessionManagerListener, CastSession.class);
        // A session kept from an earlier callback is reused; the shared cast context is asked only
        // when none is held.
        if (mCastSession == null) {
            mCastSession = CastContext.getSharedInstance(this).getSessionManager()
                    .getCurrentCastSession();
        }
        // A held but disconnected session counts as local playback, so the play button opens the
        // device player.
        if(mCastSession != null && mCastSession.isConnected()) {
            playbackLocation = PlaybackLocation.REMOTE;
            Log.i("Remote Playback", "TRUE onResume");
        } else {
            playbackLocation = PlaybackLocation.LOCAL;
            Log.i("Remote Playback", "FALSE onResume");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Assumes onCreate found both ad views, as onResume's null check is not repeated here.
        adView1.pause();
        adView2.pause();

        mConnectionClassManager.remove(mListener);

        mCastContext.removeCastStateListener(mCastStateListener);
        mCastContext.getSessionManager().removeSessionManagerListener(
                mSessionManagerListener, CastSession.class);
    }

    /**
     * Passes the whole film to the episodes fragment under "filmData" and adds it to its
     * container.
     */
    private void showEpisodes()
    {
        Bundle bundle = new Bundle();
        EpisodesViewFragment episodesViewFragment = new EpisodesViewFragment();
        bundle.putParcelable("filmData", film);
        episodesViewFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.add(R.id.episode_fragment_container, episodesViewFragment, EpisodesViewFragment.class.getName());
        // commitAllowingStateLoss lets the transaction run even after the activity state has been
        // saved, at the price of losing it if that state is restored later.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed()
    {
        // The base call runs first and finishes the screen; the keyboard is then hidden only if a
        // view still holds focus.
        super.onBackPressed();
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v)
    {
        Log.i("onClick", "Clicked "+ v.getId());
        if(v.getId() == R.id.iv_play)
        {
            // Local playback passes the URL fetched at creation, or a tapped episode's; it may still
            // be empty if that request has not finished or found no stream. Remote playback
            // fetches the URL again.
            if(playbackLocation == PlaybackLocation.LOCAL) {
                Intent intent = new Intent(context, PlayerActivityOther.class);
                intent.putExtra("film", film);
                intent.putExtra("video_url", video_url);
                intent.putExtra("streamId", streamId);
                startActivity(intent);
                Log.i("onClick", "Clicked Local " + playbackLocation);
            } else {
                Log.i("onClick", "Clicked Remote " + playbackLocation);
                // Remote play always fetches the film's own stream path, not an episode's, and
                // loads it on the receiver when the response arrives.
                getVideoUrlAndPlay(film.getStreamURL(context, "", film.getHD(), 0), true);
            }
        }
    }

    /**
     * Plays a tapped episode as the play button plays the film, once its stream has been fetched.
     */
    @Override
    public void onEpisodeSelected(Film episode)
    {
        // Stored before the request so the response can match this path and start playback by
        // calling onClick on the play button.
        episodePath = episode.getStreamURL(context, "", episode.getHD(), 0);
        // When connected to a receiver the episode goes to the cast device; otherwise the response
        // starts the local player.
        getVideoUrlAndPlay(episodePath, playbackLocation == PlaybackLocation.REMOTE);
    }

    /**
     * Null until the first episode tap, which keeps the film prefetch from onCreate from starting
     * playback.
     */
    private String episodePath;

    /**
     * When true, remote loads start paused and the receiver is asked for an ad after the load
     * succeeds; the mini controller is also looked up only in that case.
     */
    private boolean isCastAdEnabled = true;

    /**
     * Indicates whether we are doing a local or a remote playback.
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Keeps mCastSession and playbackLocation in step with the cast framework; only end, resume
     * and start change state, and the other callbacks do nothing.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // A session other than the held one is not cleared, but playback still falls back to
            // local below.
            if (session == mCastSession) {
                mCastSession = null;
            }
            // Rebuilds the options menu, which runs onCreateOptionsMenu again and so may show the
            // cast introduction again.
            invalidateOptionsMenu();
            playbackLocation = PlaybackLocation.LOCAL;
            Log.i("Remote Playback", "FALSE onSessionEnded");
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            mCastSession = session;
            invalidateOptionsMenu();
            playbackLocation = PlaybackLocation.REMOTE;
            Log.i("Remote Playback", "TRUE onSessionResumed");
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            mCastSession = session;
            invalidateOptionsMenu();
            playbackLocation = PlaybackLocation.REMOTE;
            Log.i("Remote Playback", "TRUE onSessionStarted");
            // Video Played on Chromecast
            Bundle bundle = new Bundle();
            bundle.putString("Video", "Streamed");
            // Counts every new cast session in analytics, whether or not anything is played on it.
            mFirebaseAnalytics.logEvent("ChromecastStreamCount", bundle);
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // The cast context may take volume keys on older platforms; if it consumes the event the
        // normal dispatch is skipped.
        return mCastContext.onDispatchVolumeKeyEventBeforeJellyBean(event)
                || super.dispatchKeyEvent(event);
    }

    /**
     * Shows a one-time pointer at the cast button, removing any overlay still shown first.
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        // mediaRouteMenuItem is null until onCreateOptionsMenu runs, so calls from the cast-state
        // listener before then do nothing.
        if ((mediaRouteMenuItem != null) && mediaRouteMenuItem.isVisible()) {
            // Posted to the main thread's queue so the overlay is built after the current work,
            // once the menu item has been laid out.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                            MovieDetailActivity.this, mediaRouteMenuItem)
                            .setTitleText(getString(R.string.introducing_cast))
                            .setOverlayColor(R.color.colorPrimaryDefault)
                            .setSingleTime()
                            .setOnOverlayDismissedListener(
                                    new IntroductoryOverlay.OnOverlayDismissedListener() {
                                        @Override
                                        public void onOverlayDismissed() {
                                            // Clearing the reference means the next call has
                                            // nothing to remove.
                                            mIntroductoryOverlay = null;
                                        }
                                    })
                            .build();
                    mIntroductoryOverlay.show();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_movie_details, menu);
        // Sets up the cast button inside the inflated menu and keeps its item so the introduction
        // overlay can anchor to it.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu,
                R.id.media_route_menu_item);

        // These references let the network callbacks change icons later; a callback that arrives
        // before the menu exists finds them null.
        menuAddToPlaylist = menu.findItem(R.id.action_add_to_playlist);
        menuFavorite = menu.findItem(R.id.action_favorite);
        menuForward = menu.findItem(R.id.action_forward);

        // Tries the cast introduction now that the button exists.
        showIntroductoryOverlay();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add_to_playlist) {
            //Add To PlayList
            addToPlayList(film.getId());
            return true;
        } else if (id == R.id.action_favorite) {
            //Favorite
            likeFilm(film.getId());
            return true;
        } else if (id == R.id.action_forward) {
            //Share
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type steers the chooser toward mail apps.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, film.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, "" +
                    "Found this movie, " + film.getTitle() + ", on REELHOUSE Films. \n" +
                    "Check it out! \n" +
                    film.getShareLink() + "\n\n" +
                    "Enjoy thousands of movies instantly on your computer or any connected device. http://www.reelhouse.example/register-membership");
            try
            {
                // Wrapping in a chooser lets the user pick a target; if no app can take the intent
                // the exception is caught and a toast shown instead.
                startActivity(Intent.createChooser(intent, "Share using"));
            } catch (ActivityNotFoundException ex)
            {
                Toast.makeText(context, "No activity found for this.", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads url on the cast receiver at the given start position and opens the expanded controls
     * once the receiver reports a status.
     */
    private void loadRemoteMedia(int position, boolean autoPlay, final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("Chromecast", "Stream Count");
        // Video Streamed on Chromecast
        mFirebaseAnalytics.logEvent(TAG, bundle);

        if (mCastSession == null) {
            return;
        }
        // Without a connected session or media client there is nothing to load, so both cases
        // return without a message.
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }

        // Opens the expanded controls on the first status update only, as the listener removes
        // itself right after.
        remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                Intent intent = new Intent(MovieDetailActivity.this, ExpandedControlsActivity.class);
                startActivity(intent);
                remoteMediaClient.removeListener(this);
            }

            @Override
            public void onMetadataUpdated() {
            }

            @Override
            public void onQueueStatusUpdated() {
            }

            @Override
            public void onPreloadStatusUpdated() {
            }

            @Override
            public void onSendingRemoteMediaRequest() {
            }

            @Override
            public void onAdBreakStatusUpdated() {
            }
        });

        // Title, description and featured image come from film, even when url belongs to an
        // episode.
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, film.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, film.getDescription());
        mediaMetadata.addImage(new WebImage(Uri.parse(film.getFeaturedImage())));

        // The stream is declared as buffered MP4 content with the metadata above.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(mediaMetadata)
                .build();
        // In the ad branch, premium users override autoPlay to true, which also suppresses the ad
        // request after loading.
        if (isCastAdEnabled){
            UserSessionManager session = new UserSessionManager(context);
            boolean isPremium = false;

            if (session.getUserSession() != null)
            {
                if (session.getUserSession().isPremium())
                {
                   isPremium = true;
                }
            }

            // Premium users start playback at once and get no ad request
            if (isPremium) autoPlay = true;
            // Holds autoPlay after the premium override; true means playback starts at once and no
            // ad is requested. Called from getVideoUrlAndPlay with ads enabled, a non-premium user
            // gives false.
            final boolean isPremium1 = autoPlay;
            // The ad request waits for this result, so it is sent only after the receiver has
            // accepted the media.
            remoteMediaClient.load(mediaInfo, autoPlay, position).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                @Override
                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                    if (mediaChannelResult.getStatus().isSuccess()) {
                        if (!isPremium1) {
                            String baseURLAdTagUri = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x360&iu=/NETWORK_CODE/preroll&cust_params=devicetype=smarttv&smarttvtype=chromecast&width=1920&height=1080&advertiser_id=${advertiser_id}&media_title=${media_title}&media_id=${media_id}&stream_page_url=${stream_page_url}&device_id=c${device_id}&page=${page}&app_bundle=${app_bundle}&os=${os}&partners=acme&genres=all&ott=${ott}&impl=s&gdfp_req=1&env=vp&ad_rule=1&unviewed_position_start=1&url=${url}&website_url=${website_url}&description_url=${page}&correlator=${cb}&cmsid=CMS_ID&vid=${media_id}&output=vmap&vad_type=linear";
                            // Math.random is in [0, 1), times 15000 plus 1 gives [1, 15001), and
                            // the int cast yields 1 to 15000, used as the tag's cache buster.
                            final String randomNum = Integer.toString((int) (Math.random() * 15000 + 1));
                            baseURLAdTagUri = baseURLAdTagUri.replace("${cb}", randomNum).replace("${device}", context.getString(R.string.os));

                            String model = Build.PRODUCT;
                            // The product name is URL-encoded; if encoding throws, the raw value
                            // is kept.
                            try {
                                model = URLEncoder.encode(Build.PRODUCT, "UTF-8");
                            } catch (Exception e) {
                                Log.v("On Search Click", "Error encoding URL");
                            }
                            baseURLAdTagUri = baseURLAdTagUri.replace("${model}", model);

                            // Width and height come from the phone's real screen size, not from
                            // the receiver.
                            Point size = Utils.getRealScreenSize(context);
                            String width = Integer.toString(size.x);
                            String height = Integer.toString(size.y);

                            // Each placeholder is replaced with its value; film id and title,
                            // package id, API domain and device id are filled in here.
                            baseURLAdTagUri = baseURLAdTagUri
                                    .replace("${width}", width)
                                    .replace("${height}", height)
                                    .replace("${wrapper}", "false")
                                    .replace("${host}", AppConstants.getApiDomain(context))
                                    .replace("${media_id}", Integer.toString(film.getId()))
                                    .replace("${media_title}", film.getTitle())
                                    .replace("${app_bundle}", context.getString(R.string.package_id))
                                    .replace("${os}", "android")
                                    .replace("${os_version}", Integer.toString(Build.VERSION.SDK_INT))
                                    .replace("${device_id}", Utils.getUniqueDeviceId(context))
                                    .replace("${app_name}", context.getString(R.string.app_name).replace(" ", "_"));

                            // The receiver gets one comma-separated text message: the command, the
                            // ad tag and a trailing 0.
                            sendMessage("requestAd," + baseURLAdTagUri + ",0");
                        }
					} else {
                        // A failed load only logs its status code; nothing is retried.
                        Log.e(TAG, "Error loading Media : " + mediaChannelResult.getStatus().getStatusCode());
					}
                }
            });
            try {
                // Registers incomingMsgHandler on the same namespace that sendMessage uses, so ad
                // events from the receiver reach this activity.
                mCastSession.setMessageReceivedCallbacks("urn:x-cast:com.google.ads.ima.cast", incomingMsgHandler);
            } catch (Exception e) {
                Log.e(TAG, "Exception while creating channel", e);
            }
        } else remoteMediaClient.load(mediaInfo, autoPlay, position);
    }

    /**
     * Must match the namespace registered on the session, or sent messages and replies would use
     * different channels.
     */
    private static final String NAMESPACE = "urn:x-cast:com.google.ads.ima.cast";

    /**
     * Receives comma-separated events from the receiver; the first token names the event, and the
     * two known ones are only logged.
     */
    public final Cast.MessageReceivedCallback incomingMsgHandler = new Cast.MessageReceivedCallback() {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
            Log.d(TAG, "Cast Receiving message: " + message);
            // A message without commas gives a one-element array, so event[0] is always present.
            String[] event = message.split(",");
            switch (event[0]) {
                case "onContentPauseRequested":
                    Log.i("Cast mCastAdPlaying", "true "+message);

                    break;
                case "onContentResumeRequested":
                    Log.i("Cast mCastAdPlaying", "false");

                    break;
                default:
            }
        }

    };

    private void sendMessage(String message) {
        // Messages are dropped without a log when no session is connected.
        if (mCastSession != null && mCastSession.isConnected()) {
            try {
                Log.d(TAG, "Sending message: " + message);
                // Sending is asynchronous; a failed result is only logged, and a thrown exception
                // is caught and logged.
                mCastSession.sendMessage(NAMESPACE, message).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                if (!result.isSuccess()) {
                                    Log.e(TAG, "Sending message failed");
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(TAG, "Exception while sending message", e);
            }
        }
    }

    /**
     * Sends a like for the film and turns the heart icon filled when the server reports success.
     */
    private void likeFilm(int id)
    {
        UserSessionManager session = new UserSessionManager(context);
        // A logged-out user gets a toast and no request.
        if (session.getUserSession()==null)
        {
            Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Utils.isConnectingToInternet(MovieDetailActivity.this))
        {
            Utils.showDialog(MovieDetailActivity.this, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        // A new Retrofit client is built for each call, with the API domain as base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(MovieDetailActivity.this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices api = retrofit.create(WebServices.class);

        Call<ResponseBody> res = api.likeFilm(
                id,
                getString(R.string.os),
                Utils.getUniqueDeviceId(context));

        res.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                ResponseBody result = response.body();
                // Retrofit gives a null body for unsuccessful HTTP codes, so any error status
                // shows the generic toast.
                if (response.body() == null) {
                    Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // The body is read line by line and rejoined with the platform separator
                    // before JSON parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Raw=> " + sb.toString());
                    JSONObject jRoot = new JSONObject(sb.toString());
                    // optJSONObject returns null when "items" is missing, so the next access
                    // throws and the catch below only prints the trace.
                    JSONObject jObjItems = jRoot.optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Obj=> " + jObjItems.toString());

                    // Only a true status changes the icon; a false or missing status leaves it as
                    // it was.
                    if (jObjItems.optBoolean("status", false))
                    {
                        menuFavorite.setIcon(R.mipmap.ic_heart_white_24dp);
                    }
                    // Any non-empty server message is shown, on success or failure.
                    if (!jObjItems.optString("message", "").equalsIgnoreCase(""))
                    {
                        Toast.makeText(context, jObjItems.optString("message", ""), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the user's star rating and puts the bar back to the film's average if the user is not
     * logged in or the server refuses.
     */
    private void rateFilm(int id, int rating)
    {
        UserSessionManager session = new UserSessionManager(context);
        if (session.getUserSession()==null)
        {
            // Resetting the bar here does not call rateFilm again, because the change is not from
            // the user.
            rbRate.setRating(film.getRating());
            Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Utils.isConnectingToInternet(MovieDetailActivity.this))
        {
            Utils.showDialog(MovieDetailActivity.this, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(MovieDetailActivity.this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices api = retrofit.create(WebServices.class);

        // The rating arrives already truncated to int by the listener, so a 3.5-star drag sends 3.
        Call<ResponseBody> res = api.rateFilm(
                id,
                rating,
                getString(R.string.os),
                Utils.getUniqueDeviceId(context));

        res.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                ResponseBody result = response.body();
                if (response.body() == null) {
                    Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Raw=> " + sb.toString());
                    JSONObject jRoot = new JSONObject(sb.toString());
                    JSONObject jObjItems = jRoot.optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Obj=> " + jObjItems.toString());

                    // A false or missing status reverts the bar to film's average; a true status
                    // leaves the user's value shown.
                    if (!jObjItems.optBoolean("status", false))
                    {
                        rbRate.setRating(film.getRating());
                    }
                    if (!jObjItems.optString("message", "").equalsIgnoreCase(""))
                    {
                        Toast.makeText(context, jObjItems.optString("message", ""), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Toggles the film's playlist membership, choosing the remove or add call from isInPlaylist.
     */
    private void addToPlayList(int id)
    {
        UserSessionManager session = new UserSessionManager(context);
        if (session.getUserSession()==null)
        {
            Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!Utils.isConnectingToInternet(MovieDetailActivity.this))
        {
            Utils.showDialog(MovieDetailActivity.this, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(MovieDetailActivity.this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices api = retrofit.create(WebServices.class);

        Call<ResponseBody> res;

        // Both calls take the same arguments and differ only in the endpoint.
        if(isInPlaylist)
            res = api.removeFromPlayList(id, "true", null, null, getString(R.string.os), Utils.getUniqueDeviceId(context));
        else
            res = api.addToPlayList(id, "true", null, null, getString(R.string.os), Utils.getUniqueDeviceId(context));

        res.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                ResponseBody result = response.body();
                if (response.body() == null) {
                    Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Raw=> " + sb.toString());
                    JSONObject jRoot = new JSONObject(sb.toString());
                    JSONObject jObjItems = jRoot.optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Obj=> " + jObjItems.toString());

                    // The flag and icon flip only on a true status, so a failed call leaves both
                    // in their old state.
                    if (jObjItems.optBoolean("status", false))
                    {
                        if(isInPlaylist)
                        {
                            isInPlaylist = false;
                            menuAddToPlaylist.setIcon(R.mipmap.ic_playlist_plus_white_24dp);
                        } else {
                            isInPlaylist = true;
                            menuAddToPlaylist.setIcon(R.mipmap.ic_playlist_minus_white_24dp);
                        }
                    }
                    if (!jObjItems.optString("message", "").equalsIgnoreCase(""))
                    {
                        Toast.makeText(context, jObjItems.optString("message", ""), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the user's state for this film; unlike the actions, it makes no login check before
     * calling.
     */
    private void getUserMovieDetails(int id)
    {
        if(!Utils.isConnectingToInternet(MovieDetailActivity.this))
        {
            // Shows a dialog when offline, unlike getVideoUrlAndPlay, which closes the screen.
            Utils.showDialog(MovieDetailActivity.this, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(MovieDetailActivity.this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices api = retrofit.create(WebServices.class);

        Call<ResponseBody> res = api.getUserMovieDetails(
                id,
                getString(R.string.os),
                Utils.getUniqueDeviceId(context));

        res.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                ResponseBody result = response.body();
                if (response.body() == null) {
                    Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Raw=> " + sb.toString());
                    JSONObject jRoot = new JSONObject(sb.toString());
                    JSONObject jObjItems = jRoot.optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Obj=> " + jObjItems.toString());

                    // -1 means not rated and keeps the average set in onCreate; any other value,
                    // including 0 when the key is missing, replaces it, so a missing key shows
                    // zero stars.
                    if(jObjItems.optInt("userRating", 0) != -1)
                    {
                        Log.v(TAG, "Rated by User");
                        rbRate.setRating(jObjItems.optInt("userRating", 0));
                    } else
                        Log.v(TAG, "Not rated by user, getting default rating");

                    // This is the first place isInPlaylist is set from the server; before this
                    // response the add call is always chosen.
                    if (jObjItems.optBoolean("isInPlayList", false))
                    {
                        isInPlaylist = true;
                        menuAddToPlaylist.setIcon(R.mipmap.ic_playlist_minus_white_24dp);
                    } else{
                        isInPlaylist = false;
                        menuAddToPlaylist.setIcon(R.mipmap.ic_playlist_plus_white_24dp);
                    }

                    // Sets the icon both ways here, unlike likeFilm, which only fills it.
                    if (jObjItems.optBoolean("isLiked", false))
                    {
                        menuFavorite.setIcon(R.mipmap.ic_heart_white_24dp);
                    } else{
                        menuFavorite.setIcon(R.mipmap.ic_heart_outline_white_24dp);
                    }

                    if (!jObjItems.optString("message", "").equalsIgnoreCase(""))
                    {
                        Toast.makeText(context, jObjItems.optString("message", ""), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(MovieDetailActivity.this, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server for the streams behind path, picks one URL from connection quality and
     * bitrate, stores it in video_url and streamId, then either loads it on the receiver or, for
     * the latest episode, starts local playback.
     */
    private void getVideoUrlAndPlay(final String path, final boolean playOnCast)
    {
        // With no connectivity the activity closes; this also applies to the prefetch in onCreate.
        if(!Utils.isConnectingToInternet(MovieDetailActivity.this))
        {
            Toast.makeText(context, getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(MovieDetailActivity.this))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices api = retrofit.create(WebServices.class);

        // The full address is formed by putting the API domain and "mobile/" before path.
        Call<ResponseBody> call = api.getVideoUrl(
                AppConstants.getApiDomain(MovieDetailActivity.this) + "mobile/" +path,
                getString(R.string.os),
                Utils.getUniqueDeviceId(context));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                ResponseBody result = response.body();
                // An unsuccessful HTTP code ends the call silently, with no retry even when
                // casting.
                if (response.body() == null) {
                    return;
                }

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }
                    if (AppConstants.DEBUG) Log.i("=> ", "" + sb.toString());
                    JSONObject jRoot = new JSONObject(sb.toString());
                    if (AppConstants.DEBUG) Log.i("=> ", "" + jRoot.toString());

                    try {
                        JSONObject itemsObj = jRoot.getJSONObject("items");
                        // getBoolean and getJSONObject throw when the key is missing, which goes
                        // to the JSONException branch and its retry.
                        if (itemsObj.getBoolean("status"))
                        {
                            JSONObject mediaObj = itemsObj.getJSONObject("film");

                            String urlToSend = "";
                            JSONArray array = new JSONArray();

                            int requestedVersion = Build.VERSION.SDK_INT;

                            int connectionClass = 0;

                            // POOR gives 0, MODERATE 1, GOOD and EXCELLENT 2; the value caps the
                            // stream index that may be chosen.
                            switch (mConnectionClass) {
                                case POOR:
                                    //Poor
                                    connectionClass = 0;
                                    break;
                                case MODERATE:
                                    //Moderate
                                    connectionClass = 1;
                                    break;
                                case GOOD:
                                    //Good
                                    connectionClass = 2;
                                    break;
                                case EXCELLENT:
                                    //Excellent
                                    connectionClass = 2;
                                    break;
                                // UNKNOWN keeps the initial 0, the same limit as POOR.
                                case UNKNOWN:
                                    //Unknown
                                    //Select a default
                                    break;
                            }

                            // A missing streamId throws and takes the same retry branch.
                            streamId = mediaObj.getInt("streamId");

                            JSONArray arrayObject = mediaObj.optJSONArray("streams");
                            String hls = mediaObj.optString("hls", "");

                            // With no "streams" array or an empty one, urlToSend stays empty and
                            // the method returns below.
                            if (arrayObject != null && arrayObject.length() > 0)
                            {
                                for (int i=0; i<arrayObject.length(); i++)
                                {
                                    JSONObject mediaObject = new JSONObject();
                                    int bps = 0;
                                    String mediaURL = "";
                                    try
                                    {
                                        // A malformed entry leaves bps at 0 and mediaURL empty;
                                        // that pair passes the test below and sets urlToSend to an
                                        // empty string.
                                        mediaObject = arrayObject.getJSONObject(i);
                                        bps = mediaObject.getInt("bitrate");
                                        mediaURL = mediaObject.getString("url");
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // Walks the streams in order and keeps the last one whose
                                    // index is within the connection limit and whose bitrate is
                                    // under 3000. With limit 1 and bitrates 800, 1500, 2500, the
                                    // pick is index 1; if index 1 had 3200, it stays at index 0.
                                    if(connectionClass >= i && bps < 3000)
                                    {
                                        urlToSend = mediaURL;
                                    }
                                    Log.v(TAG, "BITRATE Available : " + bps);
                                }
                            }

                            // The earlier video_url is kept, and nothing plays and no retry is
                            // offered.
                            if(urlToSend.isEmpty())
                            {
                                Log.e(TAG, "No url found to play");
                                return;
                            }
                            Log.v(TAG, "Play url: " + urlToSend);

                            // Stored before branching, so the local play button uses this URL even
                            // if no playback starts now.
                            video_url = urlToSend;
                            // With cast ads on, the load starts paused so the ad request can
                            // follow; with them off it plays at once from position 0.
                            if(playOnCast) {
                                // Load Media On Chromecast
                                if(isCastAdEnabled) loadRemoteMedia(0, false, video_url);
                                else loadRemoteMedia(0, true, video_url);
                            } else if(path.equals(episodePath)) {
                                // Only a response for the most recently tapped episode starts
                                // playback, through the same click path as the play button.
                                onClick(ivPlay);
                            }
                        } else {
                            // A false status ends the call silently, without a retry prompt.
                            return;
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        // Only cast requests offer a retry; a local prefetch failure just leaves
                        // video_url as it was.
                        if (playOnCast) retryForUrl(path);
                        return;
                    }

                    // Logs the chosen URL with the root-level status and message, which default to
                    // false and empty when absent.
                    Log.i(TAG, "URL to forward "+ video_url + " " + jRoot.optBoolean("status", false) + " " + jRoot.optString("message", ""));

                } catch (Exception e) {
                    e.printStackTrace();
                    if (playOnCast) retryForUrl(path);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // Network failures also prompt a retry only when casting.
                if (playOnCast) retryForUrl(path);
            }
        });
    }

    /**
     * Asks the user to retry after a failed cast URL request; retrying repeats it for the same
     * path.
     */
    private void retryForUrl(final String path)
    {
        new AlertDialog.Builder(context)
                .setMessage(getResources().getText(R.string.error_playback_server))
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The retry always casts, as this dialog is only shown for cast requests.
                        getVideoUrlAndPlay(path, true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the whole detail screen, not just the dialog.
                        finish();
                    }
                })
                .show();
    }
}
