/*
 * Plays a film, preview or trailer full-screen from JSON stream data passed in the launching
 * intent, drawing a MediaPlayer onto a tappable surface. Creating the surface starts the "hls"
 * URL, and onPrepared picks the first timed-text track, fixes the duration, seeks to a resume
 * point and starts; on player errors it retries up to three times with a bitrate-limited stream
 * chosen by speedTest. A one-second runnable, re-posted on the surface while not paused, drives
 * the timeline, the timestamp text, stall detection, hiding the control panel, position reports to
 * the server and ad scheduling. Ad breaks draw on a fetched ad-network object: handleAds chooses
 * pre-roll or mid-roll by interval, playAd and adComplete walk the pool, and adEvent logs each
 * step. Shared fields such as isPaused, seeking, systemReady and lastPosition tie these paths
 * together, and a VideoPlayer-style API reports play, resume, completion and error to registered
 * callbacks.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.SpeedResults;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.velrinia.tv.network.VELRINIAResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends Activity implements VideoPlayer, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnTimedTextListener,
		MediaPlayer.OnSeekCompleteListener, SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener {
	/**
	 * Ad-network data fetched by initAds; handleAds does nothing while it is null, and its
	 * "pre_roll" and "mid_roll" arrays become adPool.
	 */
	private JSONObject adNetworks;

	/**
	 * Decides which callback start() fires: STOPPED leads to onPlay and PAUSED to onResume;
	 * onError and onCompletion set it back to STOPPED.
	 */
	private enum PlaybackState {
		STOPPED,
		PAUSED,
		PLAYING
	}

	/**
	 * Values for the "type" intent extra; onCreate defaults to STREAM_TYPE_PREVIEW, and only that
	 * value can show the free-preview label.
	 */
	public static final int STREAM_TYPE_FILM = 0;
	public static final int STREAM_TYPE_PREVIEW = 1;
	public static final int STREAM_TYPE_TRAILER = 2;
	public static int STATUS_BAR_AND_TITLE_BAR_HEIGHT;
	/**
	 * Milliseconds: both the idle time after which onEverySecond hides the bottom panel and the
	 * smallest D-pad seek step.
	 */
	private static final int MIN_SCRUB_TIME = 3000;
	/**
	 * A D-pad press seeks by the timeline length divided by this, so a 90-minute film (5,400,000
	 * ms) steps 180,000 ms, three minutes.
	 */
	private static final int SCRUB_SEGMENT_DIVISOR = 30;
	private static String TAG = "Vidtry";
	DisplayMetrics displayMetrics = new DisplayMetrics();

	private Film film;
	private int stream_type;
	private MediaPlayer player;
	private SurfaceHolder holder;

	// Playback virables
	private SpeedResults speedResults;
	/**
	 * True from onCreate until onError clears it; while true the "hls" URL is played and the
	 * status line shows "HLS" rather than a speed in Kbps.
	 */
	private boolean HLS;
	/**
	 * Parsed from the stream-info extra; supplies the URLs ("hls", "streams"), "duration" and
	 * "position" in seconds, "streamId" and the ad settings.
	 */
	private JSONObject stream_info;

	// PlaybackState
	private PlaybackState mPlaybackState;

	// Player interface centric views
	private View topPanel = null;
	private View bottomPanel = null;
	/**
	 * Elapsed-realtime stamp of the last user action; zero means no auto-hide is pending, any
	 * other value starts the MIN_SCRUB_TIME countdown in onEverySecond.
	 */
	private long lastActionTime = 0;
	/**
	 * Set when a timeline drag starts and cleared in onSeekComplete; while true, onEverySecond
	 * skips progress updates so the thumb is not pulled back.
	 */
	private boolean seeking = false;
	/**
	 * Besides marking a user pause, it stops onEverySecond from re-posting itself and from
	 * checking for ads; onResume and handlePlayPauseBtn re-post the loop when clearing it.
	 */
	private boolean isPaused = false;
	/**
	 * Centre spinner panel, shown during loading, seeking and stalls and hidden once the position
	 * advances.
	 */
	private LinearLayout progressView;
	TextView tv_captions;

	// Scubbing views
	private SeekBar timeline = null;
	private TextView seekTimeline = null;
	private TextView timestamp = null;
	private ImageButton media = null;
	/**
	 * False until onPrepared finishes; timeline drags, the per-second updates and the quick resume
	 * in surfaceCreated all wait for it.
	 */
	private Boolean systemReady = false;
	/**
	 * Last position in ms seen by onEverySecond; onPrepared uses it as a local resume point when
	 * it is later than the server's.
	 */
	private int lastPosition = 0;
	/**
	 * Counts consecutive ticks without progress; above 2, that is on the third still tick, a
	 * buffering state is shown and the timeline disabled.
	 */
	private int lastPosition_counter;
	/**
	 * Ticks in which playback advanced and not yet acknowledged; sent as "duration" and reduced by
	 * the acknowledged amount when a report succeeds.
	 */
	private int playbackCounter = 0;
	/**
	 * Timeline length in ms, from the player or, when it reports 0, from the stream's "duration"
	 * seconds.
	 */
	private int player_duration = 0;
	private SharedPreferences settings;

	private int screenWidth;
	private int screenHeight;
	// Error tracking
	private int errorCount = 0;

	/**
	 * Dim-screen wake lock acquired in onCreate and onResume and released in onPause and
	 * onDestroy.
	 */
	protected PowerManager.WakeLock mWakeLock;
	/**
	 * Default uncaught-exception handler saved in onCreate so onDestroy can put it back.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * True while a position report is in flight, so onEverySecond does not start overlapping
	 * reports.
	 */
	private boolean reportPending = false;

	//ads
	
	private FrameLayout yumeFLayout;
	private RelativeLayout yumeRLayout;
	/**
	 * Set by the adStarted event and cleared whenever playAd starts an ad; an adCompleted event
	 * arriving without it is not logged.
	 */
	private boolean adStarted = false;
	/**
	 * From the "show_ads" extra; when false, initAds, handleAds and resetAdCounter do nothing and
	 * position reports send ads=0.
	 */
	private Boolean adsEnabled = true;
	/**
	 * Index of the last ad interval served; -1 means no pre-roll yet, so the first eligible tick
	 * plays one.
	 */
	private int adCounter = -1;
	private int adInterval = 600; //10 minutes
	private int adCluster = 1; //ads to play per ad interval
	private int adPoolIndex;
	private JSONArray adPool;
	private int adsTried = 1;
	/**
	 * With a limit of 3, handleAds sets adsTried to 0, the first playAd makes it 1, adComplete
	 * makes it 2 and allows a second ad (3), and the next adComplete makes it 4 and ends the
	 * break, so at most two ads are tried per break.
	 */
	private int adsTriedLimit = 3;
	/**
	 * Counts adRequestSuccess events in the current break; compared with adCluster to decide
	 * whether to play another ad.
	 */
	private int adsPlayed = 0;
	// Resize the video surface to the current display
	public void updateOrientation (int orientation) {
		// Reads the display size and sizes the surface's layout params and the holder to it; the
		// orientation argument is only logged.
		Log.v(TAG, "Updated orientation to : " + orientation);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		Log.v(TAG, "Set. screen to w, h: " + screenWidth + " , " + screenHeight);
		ViewGroup.LayoutParams params = surface.getLayoutParams();
		// Portrait cuts the height to a 4:3 frame, e.g. a 720-pixel-wide screen gives (int)(720 /
		// 1.333) = 540.
		if (screenWidth < screenHeight) {
			screenHeight = (int) (screenWidth / 1.333);
		}
		params.width = screenWidth;
		params.height = screenHeight;
		holder.setFixedSize(params.width, params.height);
	}

	/**
	 * Any tap on the surface shows the bottom panel and stamps lastActionTime, so onEverySecond
	 * hides it again after MIN_SCRUB_TIME idle ms.
	 */
	private TappableSurfaceView.TapListener onTap = new TappableSurfaceView.TapListener() {
		public void onTap(MotionEvent event) {
			lastActionTime = SystemClock.elapsedRealtime();
			bottomPanel.setVisibility(View.VISIBLE);
		}
	};
	private static Handler handler = new Handler();
	private TappableSurfaceView surface;

	/** Called at the first time of the activity. */
	public void onCreate(Bundle savedInstanceState) {
		// Builds the UI and listeners, takes the wake lock and, when ads are on, starts the
		// ad-network fetch; playback itself begins in surfaceCreated once the surface exists.
		mPlaybackState = PlaybackState.STOPPED;
		super.onCreate(savedInstanceState);
		settings = getSharedPreferences("VELRINIAPrefs", MODE_PRIVATE);
		 
		// Get bundle data
		HLS = true;
		android.os.Bundle extras = getIntent().getExtras();
		film = (Film) extras.getSerializable(getResources().getString(R.string.movie));
		stream_type = extras.getInt("type", STREAM_TYPE_PREVIEW);
		try {
			stream_info = new JSONObject(extras.getString(getResources().getString(R.string.stream_info)));
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}
		// Canceled until a position report succeeds
		setResult(RESULT_CANCELED);
		
		// Window features have to be requested before setContentView below, or the platform
		// throws.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		Log.v(TAG, "Orientation : " +  display.getOrientation());
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// Swapping the app-wide handler makes an uncaught exception on any thread show the error
		// dialog.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(onBlooey);

		setContentView(R.layout.player);
		TextView playerTitle = (TextView) findViewById(R.id.playerTitle);
		ImageView playerCover = (ImageView) findViewById(R.id.playerCover);

		playerTitle.setText(film.getTitle());
		Picasso.with(this).load(film.getThumbnail()).into(playerCover);

		TextView btnPreview = (TextView) findViewById(R.id.free_preview);
		// The free-preview label shows only for previews, and only when no "user_id" is stored
		// (the "false" default) or "subscriber" is 0.
		if ((settings.getString("user_id", "false").equalsIgnoreCase("false") ||
			 settings.getInt("subscriber", 0) == 0) && stream_type == STREAM_TYPE_PREVIEW) {
			if (btnPreview.getVisibility() == View.GONE)
				btnPreview.setVisibility(View.VISIBLE);
		} else {
			if (btnPreview.getVisibility() == View.VISIBLE)
				btnPreview.setVisibility(View.GONE);
		}
		surface = (TappableSurfaceView) findViewById(R.id.surface);
		surface.addTapListener(onTap);
		holder = surface.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		updateOrientation(display.getOrientation());
		bottomPanel = findViewById(R.id.bottom_panel);

		// UI Progress indicator
		timeline = (SeekBar) findViewById(R.id.timeline);
		seekTimeline = (TextView) findViewById(R.id.playerScrubTime);
		timestamp = (TextView) findViewById(R.id.playerTime);
		seekTimeline.setVisibility(View.INVISIBLE);
		progressView = (LinearLayout) findViewById(R.id.player_center_panel);
		progressView.setVisibility(View.VISIBLE);
		// Kept disabled until onPrepared, so no seek reaches an unprepared player.
		timeline.setEnabled(false);
		timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int seekTo;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Dragging pauses the player and only records the target; the seek itself waits
				// for onStopTrackingTouch. Zeroing lastActionTime keeps the panel from auto-hiding
				// mid-drag.
				if (fromUser && player != null && systemReady) {
					Log.v(TAG, "Progress Bar Changed. Pause Video." + progress);
					player.pause();
					seekTo = progress;
					seekTimeline.setText(getString(R.string.player_goto) + " " + toTimeCode(progress));
					lastActionTime = 0;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				seekTimeline.setVisibility(View.VISIBLE);
				seeking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekTimeline.setVisibility(View.INVISIBLE);
				// The seeking message shows only when the user had not paused; after seekTo,
				// onSeekComplete hides the spinner, clears seeking and restarts playback unless
				// paused.
				if (!isPaused) {
					updateMainStatus(getString(R.string.player_seeking));
					progressView.setVisibility(View.VISIBLE);
				}
				player.pause();
				final int secondsCurrent = seekTo;
				player.seekTo(secondsCurrent);
				lastActionTime = SystemClock.elapsedRealtime();
			}
		});

		media = (ImageButton) findViewById(R.id.media);
		media.setOnClickListener(onMedia);
		systemReady = false;

		final int flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
		PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(flags, "My Tag");
		mWakeLock.acquire();
		
		adsEnabled = extras.getBoolean("show_ads", false);
		
		if (adsEnabled) {
			this.adInterval = this.stream_info.optInt("adInterval", this.adInterval);
			this.adCluster = this.stream_info.optInt("adCluster", this.adCluster); //default to 1
			initAds();
		}
		
		// Obtain the shared Tracker instance.
		VELRINIAApp application = (VELRINIAApp)getApplication();
		application.getTracker(VELRINIAApp.TrackerName.APP_TRACKER);

	}
	
	public void initAds() {
		// A random value from 1 to 15000 goes into the URL path, so successive request URLs
		// differ.
		int cb = (int) (Math.random() * 15000 + 1);
		VELRINIAClient.get(getString(R.string.url_ad_networks) + "/film/" + film.getId() + "/vast/true/cb/" + Integer.toString(cb), null, new BIGSTARJSONResponse() {
			@Override
			public void onJSONSuccess(JSONObject items) {
				// Storing the networks lets handleAds act on the next unpaused tick.
				adNetworks = items;
				initVastAds(Player.this);
				
			}

			@Override
			public void onFailure(String error) {
				// A failed fetch offers a retry, which calls initAds again, or closes the player.
				AlertDialog.Builder builder = new AlertDialog.Builder(Player.this);
				builder.setMessage(getString(R.string.genre_server_playlist));
				builder.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						initAds();
					}
				});
				builder.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
			}
		});
		
	}

	/**
	 * Formats milliseconds as mm:ss with a leading minus for negative input; minutes are not
	 * folded into hours, e.g. 3,725,000 ms gives "62:05" and -65,000 gives "-01:05".
	 */
	public String toTimeCode(int milliseconds) {
		Boolean neg = false;
		if (milliseconds < 0) {
			neg = true;
			milliseconds = milliseconds * -1;
		}
		String formattedSeconds = "";
		// Integer division drops partial seconds, so 59,999 ms shows as "00:59".
		int total_seconds = milliseconds / 1000;

		int seconds_left = Math.round(total_seconds % 60);
		if (seconds_left < 10) {
			formattedSeconds = "0" + seconds_left;
		} else {
			formattedSeconds = "" + seconds_left;
		}
		int minutes_left = (int) Math.round(Math.floor(total_seconds / 60));
		String formatted = (minutes_left < 10 ? "0" : "") + minutes_left + ":" + formattedSeconds;
		if (neg)
			return "-" + formatted;
		
		return formatted;
	}

	public void postMessageOnWall(String link){
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Reports this activity's start and stop to Google Analytics.
	  GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	// Activity Events
	protected void onResume() {
		// Re-takes the wake lock released in onPause and restarts the one-second loop, which
		// stopped re-posting once isPaused was set.
		super.onResume();
		if (mWakeLock != null && !mWakeLock.isHeld())
			mWakeLock.acquire();
		isPaused = false;
		surface.postDelayed(onEverySecond, 1000);
	}

	protected void onPause() {
		// Going to the background reports the current position and releases the player completely;
		// when the surface is next created, surfaceCreated finds player null, loads the stream
		// again, and onPrepared resumes from lastPosition if it is later than the server's
		// position.
		if (player != null && player.isPlaying()) {
			media.setImageResource(R.drawable.player_button_play);
			isPaused = true;
			Log.v(TAG, "Sent Pause from Call interrupt");
			int pos = player.getCurrentPosition();
			reportPosition(this.playbackCounter, pos); // set position on pause
			player.release();
			player = null;
		}
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		super.onPause();
		// Set even when nothing was playing, so the one-second loop stops re-posting.
		isPaused = true;

		Log.v(TAG, "Paused Video in OnPause");

	}

	protected void onDestroy() {
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
		if (player != null) {
			player.release();
			player = null;

		}

		// A stored "isResume" flag is cleared and replaced by a canceled result carrying a "Home"
		// extra.
		if (settings != null && settings.getBoolean("isResume", false)) {
			SharedPreferences.Editor e = settings.edit();

			Intent returnIntent = new Intent();
			Bundle b = new Bundle();
			b.putSerializable("Home", "Home");
			returnIntent.putExtras(b);
			setResult(RESULT_CANCELED, returnIntent);
			e.putBoolean("isResume", false);
			e.commit();
		}
		if (surface != null) {
			surface.removeTapListener(onTap);
		}
		// The saved handler is restored only while ours is still the default, so a handler
		// installed later elsewhere is left in place.
		if (Thread.getDefaultUncaughtExceptionHandler() == onBlooey) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
		super.onDestroy();

	}

	/*
	 * Playback events
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "Stream Complete");
		// End of stream: the button is disabled, the stored resume title and URL are set to
		// "false", callbacks are told, and the activity closes.
		media.setEnabled(false);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("movie_title", "false");
		editor.putString("resume_url", "false");
		editor.commit();
		mPlaybackState = PlaybackState.STOPPED;
		for (final PlayerCallback callback : mVideoPlayerCallbacks) {
			callback.onCompleted();
		}
		finish();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Writes to the player_status view, used for the seeking message; updateStatus below writes to
	 * playerStatus, used for "HLS" or the speed.
	 */
	public void updateMainStatus(String status) {
		TextView url = (TextView) findViewById(R.id.player_status);
		url.setText(status);
	}

	public void updateStatus(String status) {
		TextView url = (TextView) findViewById(R.id.playerStatus);
		url.setText(status);
	}

	/*
	 * Subtitles
	 */
	@Override
	public void onTimedText(final MediaPlayer mp, final TimedText text) {
		// Timed text is only logged with its playback time from secondsToDuration; nothing here
		// draws it on screen.
		if (null == text) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				int currentPosition = mp.getCurrentPosition() / 1000;
				Log.v(TAG, "[" + secondsToDuration(currentPosition) + "] " + text.getText());	
			}
		});
	}

	/**
	 * Formats whole seconds as hh:mm:ss, e.g. 3725 gives "01:02:05" since 3725 % 3600 = 125, which
	 * is 2 minutes.
	 */
	public String secondsToDuration(int seconds) {
		int remainder = seconds % 3600;

		return String.format("%02d:%02d:%02d", seconds / 3600, remainder / 60, seconds % 60);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Runs when the asynchronous prepare completes; the parameter shadows the field, so
		// this.player is named explicitly. It enables the timeline, fixes its length and hides the
		// spinner and panel, then seeks to the resume point (onSeekComplete starts playback) or
		// starts at once.
		Log.v(TAG, "Player onPrepared");
		
		MediaPlayer.TrackInfo track[] = this.player.getTrackInfo();
		if (track.length == 0){
			Log.v(TAG, "No tracks loaded");
		}
		for (int i = 0; i < track.length; i++) {
			int type = track[i].getTrackType();
			// Only the first timed-text track is selected.
			if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				this.player.selectTrack(i);
				break;
			}
		}


		timeline.setEnabled(true);
		timeline.setProgress(0);
		int current_position = 0;
		Log.v(TAG, "Get Player position onPrepared");

		// A player that reports 0 falls back to the stream's "duration" seconds, or 60 without
		// one, e.g. 5400 gives 5,400,000 ms.
		if (this.player.getDuration() == 0) {
			player_duration = stream_info.optInt("duration", 60) * 1000;
		} else {			
			player_duration = this.player.getDuration();
		}
		timeline.setMax(player_duration);
		clearPanels(true);
		progressView.setVisibility(View.GONE);
		if (HLS) {
			updateStatus("HLS");
		} else {
			updateStatus(speedResults.speed + " Kbps");
		}
		try {
			// A resume point from the server is overridden by a later local lastPosition. Note
			// that lastPosition is in milliseconds while "position" is in seconds, so lastPosition
			// is converted to seconds before the result is multiplied by 1000 below.
			current_position = stream_info.getInt("position");
			// E.g. "position" 120 and lastPosition 185,400 ms: 185 > 120, so playback resumes at
			// 185,000 ms.
			if (lastPosition / 1000 > current_position) {
				current_position = lastPosition / 1000;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A missing "position" leaves 0, and playback starts from the beginning.
		if (current_position > 0) {
			current_position = current_position * 1000;
			if (player_duration > 0) {
				this.player.seekTo(current_position);
			} else {
				start();
			}
			Log.v(TAG, "Seek To!!!!!!!!!!!! Duration: ");
		} else {
			Log.v(TAG, "Start from begining!!!!!!!!!!!! Duration: ");
			start();
		}

		// Set only after start or seek is issued, so drags and per-second updates before this
		// point are ignored.
		systemReady = true;
		media.setEnabled(true);
	}

	/*
	 * Video Events
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		Log.v(TAG, "Video changed size duration: w:" + width + " h:" + height);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig.orientation);
		handleAdOrientationChange(newConfig.orientation);
	}

	/*
	 * Surface Events
	 */

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v(TAG, "Surfaced Changed");

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A surface recreated while the prepared player still exists just resumes playback;
		// otherwise playback starts fresh, with the "hls" URL played directly when HLS is on and
		// speedTest choosing a stream when it is off.
		if (systemReady && player != null) {
			isPaused = false;
			player.start();
			return;
		}
		if (!HLS) {
			updateStatus(getString(R.string.player_detecting_speed));
			speedTest();
		} else {
			if (HLS) {
				updateStatus("HLS");
			} else {
				updateStatus("Loading HLS");
			}
			try {
				// A missing "hls" key is only logged, and nothing is played.
				playVideo(stream_info.getString("hls"));
				clearPanels(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Creates the MediaPlayer once, with this activity as every listener and the holder as its
	 * display, or stops and resets the existing one; it then sets the URL and prepares
	 * asynchronously so onPrepared continues. Any failure shows the error dialog through goBlooey,
	 * and the play button stays disabled until onPrepared.
	 */
	private void playVideo(String url) {
		try {
			Log.v(TAG, "Play Video:" + url);
			if (HLS) {
				updateStatus("HLS");
			} else {
				updateStatus(getString(R.string.player_buffering) + speedResults.speed + " Kbps");
			}
			media.setEnabled(false);
			if (player == null) {
				player = new MediaPlayer();
				player.setScreenOnWhilePlaying(true);
				player.setDisplay(holder);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				player.setOnVideoSizeChangedListener(this);
				player.setOnSeekCompleteListener(this);
				player.setOnBufferingUpdateListener(this);
				player.setOnCompletionListener(this);
				player.setOnTimedTextListener(this);
				player.setOnErrorListener(this);
				if (Build.VERSION.SDK_INT >= 16) {
					String srt_file = "";
					if (srt_file != "") {
						VELRINIAClient.get(srt_file, null, new VELRINIAResponse() {

							public void onSuccess(int statusCode, Header[] headers, byte[] response) {
								String response_string = new String(response);
								Log.v("FilmApp", "SRT File " + response_string);
								try {
									player.addTimedTextSource(response_string, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
									Log.v(TAG, "Requested Subtitles");
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						});
					}
				}
			} else {
				// Reset returns the player to the idle state that setDataSource requires, so it
				// can be reused after an error.
				player.stop();
				player.reset();
			}
			try {
				player.setDataSource(url);
			} catch (Throwable t) {
				Log.v(TAG, "Error Setting Data Source");
				goBlooey(t);
			}
			try {
				Log.v(TAG, "Prepare");
				player.prepareAsync();
			} catch (Throwable t) {
				Log.v(TAG, "Prepare Async Error");
				goBlooey(t);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Exception in media prep", t);
			goBlooey(t);
		}
	}

	private void clearPanels(boolean full) {
		lastActionTime = 0;
		bottomPanel.setVisibility(View.GONE);
	}

	/*
	 * Event Handlers
	 */

	// Every second check and prompt for position update
	private Runnable onEverySecond = new Runnable() {
		// Each tick auto-hides the panel and then, once prepared and not seeking, updates the
		// timeline and timestamp, detects stalls, counts progress for position reports and checks
		// for ad breaks.
		public void run() {
			if (lastActionTime > 0) {
				// E.g. a last action at 10,000 ms hides the panel on the first tick after 13,000
				// ms.
				if (SystemClock.elapsedRealtime() - lastActionTime > MIN_SCRUB_TIME) {
					clearPanels(false);
				}
			}

			if (player != null && systemReady && !seeking) {

				int current_position = player.getCurrentPosition();
				int total_duration = player_duration;
				if (total_duration == 0) {
					try {
						total_duration = 1000 * stream_info.getInt("duration");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				timeline.setProgress(current_position);
				timestamp.setText(toTimeCode(current_position) + " | " + toTimeCode(total_duration));

				// An unchanged position is counted; on the third such tick, unless paused, the
				// spinner shows and the timeline is disabled until the position moves again.
				if (lastPosition == current_position) {
					lastPosition_counter++;
					if (lastPosition_counter > 2 && !isPaused) {
						updateStatus(getString(R.string.player_buffering));
						progressView.setVisibility(View.VISIBLE);
						if (HLS) {
							updateStatus("HLS");
						} else {
							updateStatus(getString(R.string.player_buffering ) + speedResults.speed + " Kbps");
						}
						timeline.setEnabled(false);
					}
				} else {
					playbackCounter++;
					lastPosition = current_position;
					if (progressView.getVisibility() == View.VISIBLE) {
						progressView.setVisibility(View.INVISIBLE);
					}
					// Leaving a stall re-enables the timeline and restores the status text.
					if (lastPosition_counter > 0) {
						timeline.setEnabled(true);
						if (HLS) {
							updateStatus("HLS");
						} else {
							updateStatus(speedResults.speed + " Kbps");
						}
					}
					lastPosition_counter = 0;

					// Until a report succeeds, the first tick after the previous request has ended
					// sends another report with the larger count.
					if (playbackCounter >= 30 && !reportPending) {
						// Report to server new position
						reportPosition(playbackCounter, current_position);
					}
				}
				if (!isPaused) {
					handleAds(current_position);
				}
			}

			// Not re-posting while paused ends the loop; onResume, the play button and adComplete
			// post it again.
			if (!isPaused) {
				surface.postDelayed(onEverySecond, 1000);
			}
		}
	};

	/**
	 * Toggles the player and the button icon; resuming re-posts onEverySecond because the loop
	 * stopped while isPaused was set.
	 */
	private void handlePlayPauseBtn() {
		if (player != null) {
			if (player.isPlaying()) {
					media.setImageResource(R.drawable.player_button_play);
					isPaused = true;
					Log.v(TAG, "Sent Pause from OnClick");
					player.pause();
			} else {
					media.setImageResource(R.drawable.player_button_pause);
					isPaused = false;
					player.start();
					surface.postDelayed(onEverySecond, 1000);
			}
		}
	}

	private View.OnClickListener onMedia = new View.OnClickListener() {

		public void onClick(View v) {
			lastActionTime = SystemClock.elapsedRealtime();
			handlePlayPauseBtn();
		}
	};

	/**
	 * Installed as the default handler in onCreate; an uncaught exception on any thread is logged
	 * and shown in the error dialog rather than passed to the previous handler.
	 */
	private Thread.UncaughtExceptionHandler onBlooey = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thr, Throwable ex) {
			Log.e(TAG, "Uncaught exception", ex);
			goBlooey(ex);
		}
	};

	/**
	 * Shows the exception text in a dialog whose only button, labelled Retry, closes the activity.
	 */
	private void goBlooey(Throwable t) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(getString(R.string.player_error));
		b.setMessage(t.toString() + getString(R.string.player_error_2));
		final Activity self = this;
		b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				self.finish();
			}
		});

		b.show();
	}

	/*
	 * Scrubbing callbacks
	 */
	@Override
	public void onSeekComplete(MediaPlayer arg0) {
		// Ends a seek from the timeline, the D-pad or onPrepared: hides the spinner, restarts
		// playback unless paused, and realigns the ad counter to the new position.
		Log.v(TAG, "Seek Complete");
		seeking = false;
		progressView.setVisibility(View.GONE);
		if (!isPaused) {
			player.start();
		}
		resetAdCounter();		
	}

	/*
	 * Serverside
	 */
	private void reportPosition(final int reportedCounter, final int postition) {
		// Sends the stream id, the ads flag, the position in whole seconds and the counter as
		// "duration"; reportPending blocks further reports until a callback clears it, and success
		// subtracts the reported count from playbackCounter and sets the activity result to OK.
		RequestParams params = new RequestParams();
		params.add("id", stream_info.optString("streamId", "0"));
		if (adsEnabled)
			params.add("ads", "1");
		else
			params.add("ads", "0");
		
		// E.g. 185,400 ms is sent as 185.
		params.add("position", Integer.toString(postition / 1000));
		params.add("duration", Integer.toString(reportedCounter));

		final Player self = this;
		reportPending = true;
		Log.v(TAG, "Update Stream with Params: " + params.toString());
		VELRINIAClient.get(getString(R.string.url_update_stream), params, new BIGSTARJSONResponse() {

			@Override
			public void onFailure(String error) {
				reportPending = false;
				Log.v(TAG, "onFailure(String error)" + error);
			}
			
			@SuppressWarnings("deprecation")
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.w(TAG, "onSuccess(int statusCode, Header[] headers, JSONObject response) {, but callback was received");
				Log.v(TAG, "Position report success!!!! Playback : " + playbackCounter + " minus " + reportedCounter);
				reportPending = false;
				playbackCounter -= reportedCounter;
				self.setResult(Activity.RESULT_OK);
			}

		});
	}

	/*
	 * Speedtest
	 */
	// Pick a stream url below the bitrate limit and play it
	public void speedTest() {
		// The speed is fixed at 4500 Kbps; each stream whose bitrate is below both that and 3000
		// replaces hd_url, so the last qualifying entry in array order wins, e.g. bitrates 800,
		// 2500 and 4000 pick the 2500 one. hd_url is used only when HLS is off; otherwise the
		// "hls" URL is played.
		JSONArray streamArray = new JSONArray();

		speedResults = new SpeedResults();
		speedResults.speed = 4500;
		streamArray = stream_info.optJSONArray("streams");
		String url = stream_info.optString("hls", "");
		String hd_url = "";
		if (streamArray != null && streamArray.length() > 0) {
			hd_url = "";
			for (int i = 0; i < streamArray.length(); i++) {
				String u = "";
				int bitrate_media = 0;
				JSONObject streamObject = new JSONObject();
				try {
					streamObject = streamArray.getJSONObject(i);
					bitrate_media = streamObject.getInt("bitrate");
					u = streamObject.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (speedResults.speed > bitrate_media && bitrate_media < 3000) {
					hd_url = u;
				}
				Log.v(TAG, "BITRATE Available : " + bitrate_media);
			}
		}
		if (!HLS) {
			url = hd_url;
		}
		// With no URL to play the activity is finished.
		if (url.equals("")) {
			Log.e(TAG, "No url found to play");
			this.finish();
		}

		Log.v(TAG, "Play url: " + url);

		playVideo(url);
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	//*** Ad related items
	public Context getAppContext() {
        return this.getApplicationContext();
    }
	

	@SuppressWarnings("deprecation")
	private void createAdDisplayView() {
		removeViewsFromLayout();
		addAdViewsToLayout();
	}
	

	/**
	 * Shows the ad container and plays adPool[adPoolIndex], adding one to adsTried: a missing
	 * entry goes straight to adComplete, a "yume_sdk" entry takes the screen from the video, and
	 * any other type ends the activity.
	 */
	@SuppressWarnings("deprecation")
	private void playAd() {
		
		FrameLayout adView = (FrameLayout) findViewById(R.id.adView);
		adView.setVisibility(View.VISIBLE);
        
		adStarted = false;
		Log.v(TAG, "Play Ad Complete - Play another. " + adsPlayed);
		
		JSONObject ad = this.adPool.optJSONObject(this.adPoolIndex);
		if (null == ad) {
			Log.v(TAG, "Error getting Ad Tag");
			this.adComplete();
		} else {
			this.adsTried ++;
			if (ad.optString("Type").equals("yume_sdk")) {
				if (this.surface.getVisibility() != View.GONE) {
					Log.v(TAG, "Play Ad Disable Player");
					// Setting isPaused stops onEverySecond from re-posting and from checking for
					// ads while the ad has the screen; adComplete later shows the surface and
					// reattaches the display.
					isPaused = true;
					this.player.pause();			
					this.surface.setVisibility(View.GONE);
					this.player.setDisplay(null);
					resizeAdLayout();
				} else {
					Handler handler = new Handler();
		            handler.postDelayed(new Runnable() {
		              @Override
		              public void run() {
		                
		              }
		            }, 100);
					
					
				}
			} else {
				Log.v(TAG, "Invalid Ad Network");
				this.finish();
			}
		}
		
		
	}
	
	@SuppressWarnings("deprecation")
	void resizeAdLayout() {
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
	}
	
	/**
	 * Logs the new orientation and, for portrait or landscape, re-reads the display metrics
	 * through resizeAdLayout.
	 */
	private void handleAdOrientationChange(int orientation){
		
		// Orientation changed. Let's find out what it is
		switch(orientation) {
        	case Configuration.ORIENTATION_PORTRAIT:
        		Log.d(TAG, "New Orientation: PORTRAIT");
        		resizeAdLayout();
        	break;
    	
        	case Configuration.ORIENTATION_LANDSCAPE:
        		Log.d(TAG, "New Orientation: LANDSCAPE");
        		resizeAdLayout();
        	break;
        	case Configuration.ORIENTATION_SQUARE:
        		Log.d(TAG, "New Orientation: SQUARE");
            break;
        	case Configuration.ORIENTATION_UNDEFINED:
        		Log.d(TAG, "New Orientation: UNDEFINED");
            break;
        
		}
	}
	
	private View.OnClickListener mShare = new View.OnClickListener() {
		@SuppressWarnings("deprecation")
		public void onClick(View v) {
			String link = stream_info.optString("link", "http://www.filmsite.example");
			postMessageOnWall(link);
		}
	};
	
	
	private void addAdViewsToLayout() {}
	
	private void removeViewsFromLayout() {}
	
	public void initVastAds(Player playerClass) {
		
	}
	
	/**
	 * Sends one or more comma-joined ad events to "updateAdLog" with the stream id, the current
	 * pool entry's id and network ("0" when there is none), lastPosition in ms as "duration", a
	 * Unix time in seconds and a random cb value from 1 to 15000.
	 */
	public void adEvent(String event){
		//update log for this video.
		RequestParams params = new RequestParams();
		
		JSONObject ad;
		String ad_id = "0";
		String AdNetworkId = "0";
		if (null != this.adPool  && null != (ad = this.adPool.optJSONObject(this.adPoolIndex))) {
			ad_id  = ad.optString("Id", "0");
			AdNetworkId = ad.optString("AdNetworkId", "0");
		}
		
		long unixTime = System.currentTimeMillis() / 1000L;
		int cb = (int) (Math.random() * 15000 + 1);
		
		params.add("id", this.stream_info.optString("streamId", "0"));
		params.add("ad_id", ad_id);
		params.add("duration", Integer.toString(this.lastPosition));
		params.add("event", event);
		params.add("adNetwork", AdNetworkId);
		params.add("version", Integer.toString(1));
		params.add("timeStamp", Long.toString(unixTime));
		params.add("cb", Integer.toString(cb));
		
		//events can only happen in certain orders
		if (event.equals("adRequestSuccess")) {
			this.adsPlayed ++;
		}  else if (event.equals("adStarted")) {
			this.adStarted = true;
		} else if (!this.adStarted && event.equals("adCompleted")) {
			return; //noop. We missed this event.
		}
		Log.v(TAG, "Report Ad Log: " + event);
		VELRINIAClient.get("updateAdLog", params, new BIGSTARJSONResponse() {

			@SuppressWarnings("deprecation")
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Only the boolean "status" inside "items" is read; a false status just returns,
				// and a missing field is printed.
				try {
					JSONObject status = response.getJSONObject("items");
					if (!status.getBoolean("status")) {
						return;
					}
					Log.v(TAG, "Success, updating Ad Log");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			public void onSuccess(int statusCode, Header[] headers, String response) {
				Log.w(TAG, "onSuccess(int, Header[], String) was not overriden, but callback was received");
			}
			
			public void onFailure(String error) {
				Log.v(TAG, "Failed, Ad Log Error: " + error);
			}
			
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Log.v(TAG, "Success, updating Ad Log - Array");
			}

		});
	}
	
	/**
	 * Called when an ad attempt ends. While fewer than adCluster ads have succeeded and adsTried
	 * stays below adsTriedLimit, it plays the next pool entry, wrapping to 0; otherwise it logs
	 * the missing ads, hides the ad view, shows the surface, reattaches the player's display and
	 * restarts the one-second loop.
	 */
	public void adComplete() {
		
		
		adsTried ++;
		if (this.adsPlayed < adCluster && adsTried < adsTriedLimit) { //play another ad
			Log.v(TAG, "Ad Complete - Play another. " + adsPlayed + " < " + adCluster);			
			adPoolIndex ++; //move to next ad
			if (adPoolIndex >= adPool.length()) {
				adPoolIndex = 0; 
			}
			playAd();
		} else {
			if (this.adsPlayed < adCluster) {
				//we ran out of ads!
				String events = "adRequestFailed";
				// One adRequestFailed per missing ad, e.g. adCluster 3 and adsPlayed 1 give the
				// first entry plus one for i = 1, two in all.
				for (int i = this.adsPlayed; i < adCluster - 1; i++) { //already played one...
					events += ",adRequestFailed";
				}
				adEvent(events);
				
			}
			
			Log.v(TAG, "Ad Complete - Restart Playback. " + adsPlayed + " < " + adCluster);
			FrameLayout adView = (FrameLayout) findViewById(R.id.adView);
			adView.setVisibility(View.INVISIBLE);
			this.surface.setVisibility(View.VISIBLE);
			if (this.player != null) {					
				this.player.setDisplay(holder);
			}
			surface.postDelayed(onEverySecond, 1000);
		}
		
			
	}
	
	
	/**
	 * Run on every unpaused tick. current_ad is the number of whole intervals elapsed, e.g.
	 * 1,250,000 ms with a 600-second interval gives 1250 / 600 = 2; a pre-roll plays while
	 * adCounter is -1, and a mid-roll whenever current_ad passes adCounter.
	 */
	public void handleAds(int position) {
		if (!adsEnabled || adNetworks == null)
			return;
		int current_ad = Math.round(position / 1000 / adInterval);
		
		int playType = 0; //0 for none, 1 for preroll, 2 for midroll
		
		if (this.adCounter == -1) {
			playType = 1;
		} else if (this.adCounter < current_ad) {
			playType = 2;
		}
		// A break resets its counters, logs one adWanted per clustered ad, loads the matching pool
		// and calls playAd; when that pool is missing, adCounter stays unchanged, so the next tick
		// tries again.
		if (playType > 0) {
			this.adsPlayed = 0;
			this.adPoolIndex = 0;
			this.adsTried = 0;
			String adCmds = "adWanted";
			for (int i=1; i < adCluster; i++) {
				adCmds += ",adWanted";
			}
			adEvent(adCmds);
			
			//get Ad Pool
			try {
				if (playType == 1) {
					this.adPool = this.adNetworks.getJSONArray("pre_roll");
				} else {
					this.adPool = this.adNetworks.getJSONArray("mid_roll");
				}
			} catch (JSONException e) {
				Log.v(TAG, "No ads in ad pools");
				e.printStackTrace();
				return;
			}
			this.adCounter = current_ad;
			this.playAd();
		}
		
		
	}
	
	/**
	 * After a seek, a position in a later interval than the last break sets adCounter one below
	 * it, so the next tick plays a single mid-roll; otherwise adCounter becomes the current
	 * interval. E.g. 1,900 s with a 600-second interval and adCounter 0 gives current_ad 3,
	 * adCounter 2, and one break on the next tick.
	 */
	public void resetAdCounter() {
		if (!adsEnabled)
			return;
		int total_seconds = this.player.getCurrentPosition() / 1000;
		int current_ad = Math.round(total_seconds / this.adInterval);
		if (current_ad > this.adCounter) { //we don't want to reset an add to play again
			current_ad = current_ad - 1;
			this.adCounter = current_ad; 
		} else {
			this.adCounter = current_ad;
		}
		Log.v(TAG, "Seek Complete Position: " + total_seconds + " Reset Ad Counter to: " + this.adCounter);
	}
	
	/*
	 * Device Controls
	 */
	public  boolean onKeyDownTouch(int keyCode, KeyEvent event) {
		lastActionTime = SystemClock.elapsedRealtime();
		if (keyCode == KeyEvent.KEYCODE_BACK && bottomPanel.getVisibility() == View.VISIBLE) {
			clearPanels(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Every key shows the bottom panel. Left and right seek by a step of timeline length / 30,
		// e.g. 600,000 ms gives 20,000, raised to MIN_SCRUB_TIME for timelines under 90,000 ms; a
		// seek that would pass either end is skipped, and centre, up and down are consumed with no
		// action.
		final int total_time = timeline.getMax();
		int segment = total_time / SCRUB_SEGMENT_DIVISOR;
		if (segment < MIN_SCRUB_TIME)
			segment = MIN_SCRUB_TIME;
		Log.v(TAG, "Player Key Received:" + keyCode + " Duration " + total_time + " delta:" + segment);
		int wasShowing = bottomPanel.getVisibility();
		bottomPanel.setVisibility(View.VISIBLE);

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			final int secsCurrent = player.getCurrentPosition() - segment;
			if (secsCurrent > 0) {
				player.seekTo(secsCurrent);
				lastActionTime = SystemClock.elapsedRealtime();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			final int secondsCurrent = player.getCurrentPosition() + segment;
			if (secondsCurrent < total_time) {
				player.seekTo(secondsCurrent);
				lastActionTime = SystemClock.elapsedRealtime();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			handlePlayPauseBtn();
			break;
		// Back first hides a visible panel; otherwise it stops a ready player or finishes the
		// activity when not ready, then passes the key on to the superclass.
		case KeyEvent.KEYCODE_BACK:
			if (wasShowing == View.VISIBLE) {
				clearPanels(true);
				return true;
			}
			if (player != null && systemReady && !seeking) {
				player.stop();
			} else {
				finish();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Each of the first three errors turns HLS off and restarts through speedTest with a
		// bitrate-limited stream, returning true so MediaPlayer does not also call onCompletion;
		// from the fourth on it returns false.
		this.mPlaybackState = PlaybackState.STOPPED;
		for (final PlayerCallback callback : mVideoPlayerCallbacks) {
			callback.onError();
		}
		if (errorCount < 3) {
			errorCount++;
			HLS = false;
			updateStatus(getString(R.string.player_detecting_speed));
			speedTest();
			return true;
		}
		return false;
	}

	/*
	 * Video Player
	 */

	private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<PlayerCallback>(1);

	/**
	 * Starts the player and fires onPlay after STOPPED or onResume after PAUSED; a start while
	 * already PLAYING notifies no one.
	 */
	public void start() {
		player.start();
		switch (this.mPlaybackState) {
			case STOPPED:
				for (final PlayerCallback callback : mVideoPlayerCallbacks) {
					callback.onPlay();
				}
				break;
			case PAUSED:
				for (final PlayerCallback callback : mVideoPlayerCallbacks) {
					callback.onResume();
				}
				break;
			default:
				break;
		}
		mPlaybackState = PlaybackState.PLAYING;
 }

	@Override
	public void play() {
		this.start();
	}
	
	@Override
	public void pause() {
		// Only the player is paused, so play() can start it again.
		if (player != null && player.isPlaying()) {
			player.pause();
			mPlaybackState = PlaybackState.PAUSED;
		}
	}

	@Override
	public int getCurrentPosition() {
		if (player != null) {
			return player.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void setVideoPath(final String video) {
	}

	@Override
	public int getDuration() {
		if (player != null) {
			return player.getDuration();
		}
		return 0;
	}

	@Override
	public void seekTo(final int milliseconds) {
		if (player != null) {
			player.seekTo(milliseconds);
		}
	}

	@Override
	public void enablePlaybackControls() {
	}

	@Override
	public void disablePlaybackControls() {
	}

	@Override
	public void stopPlayback() {
		if (player != null) {
			player.stop();
		}
	}

	@Override
	public void addPlayerCallback(final PlayerCallback callback) {
		mVideoPlayerCallbacks.add(callback);
	}

	@Override
	public void removePlayerCallback(final PlayerCallback callback) {
		mVideoPlayerCallbacks.remove(callback);
	}

	public Context getActivityContext() {
		return this;
	}

}
