package com.brarevio.internal.controllers;

import com.brarevio.internal.util.SPXLog;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AdController implements SpotXAdGroup.Observer
{
    private static final String TAG = AdController.class.getSimpleName();
    /**
     * Multiplier for the ad duration before the close button is forced visible.
     */
    private static final double ABORT_TIME_PERCENTAGE = 1.75;
    protected SpotXAd _ad;
    protected SpotXAdGroup _adGroup;
    protected SpotXAd.Friend _friend = SpotXAd.friend(this);
    protected View _view;
    /** Time in milliseconds after which the close button is shown. If set to -1 it is never
     * shown by time updates. */
    private int _skippableTime = -1;
    Timer _timer;
    private boolean _timerActive = false;
    private int _timerSeconds = 0;

    public AdController(SpotXAd ad, SpotXAdGroup adGroup, View view)
    {
        _ad = ad;
        _adGroup = adGroup;
        _view = view;
        // The setting is in seconds and converted to milliseconds; an unparsable value leaves -1,
        // so time updates never show the button.
        String skippableTime = _adGroup.getContext().getSettings().getString("skippableTime", Integer.toString(_skippableTime));
        try {
            _skippableTime = Integer.parseInt(skippableTime) * 1000;
        } catch (Exception e) {
            SPXLog.w(TAG, "AdController::Exception::" + e.getMessage());
        }
        // Registration happens before initTimer(), so callbacks may arrive while _timer is still
        // being created.
        _adGroup.registerObserver(this);
        initTimer();
    }

    /**
     * Sets up the abort timer that shows the close button if no completion events are
     * received in time.
     */
    private void initTimer() {
        // allow 75% more than the ad duration before aborting
        _timerSeconds = (int) Math.ceil(_ad.duration * ABORT_TIME_PERCENTAGE);
        _timer = new Timer();
        // The timer ticks every second from creation but only counts down while active, so paused
        // time does not count.
        _timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (_timerActive) {
                    _timerSeconds--;
                    if (_timerSeconds <= 0) {
                        // Cancelling from within its own task is allowed by java.util.Timer; the
                        // close button is then set from the timer thread.
                        destroyTimer();
                        _view.setCloseButtonVisible(true);
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Destroys the AdController's internal timer
     */
    private void destroyTimer() {
        // After this the timer is gone for good; startTimer only sets the flag and does not
        // recreate it.
        _timerActive = false;
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Starts the AdController's internal timer
     */
    private void startTimer() {
        _timerActive = true;
    }

    /**
     * Pauses the AdController's internal timer
     */
    private void pauseTimer() {
        _timerActive = false;
    }

    public SpotXAd getAd() { return _ad; }

    /**
     * Loads the current ad controller into the view.
     */
    public void load() {}

    /**
     * Plays the current ad.
     */
    public void play() {
        startTimer();
    }

    /**
     * Pauses the current ad.
     */
    public void pause() {
        pauseTimer();
    }

    /**
     * Skips the current ad.
     */
    public void skip() {}

    // --- AdGroup Observer callbacks.

    @Override
    public void onGroupStart() {}

    @Override
    public void onStart(SpotXAd spotXAd) {
        _view.setCloseButtonVisible(false);
        startTimer();
    }

    @Override
    public void onTimeUpdate(SpotXAd spotXAd, int time) {
        // time is compared against milliseconds, matching the * 1000 conversion in the
        // constructor.
        if ((_skippableTime >= 0) && (time >= _skippableTime)) {
            _view.setCloseButtonVisible(true);
        }
    }

    @Override
    public void onClick(SpotXAd spotXAd) {}

    @Override
    public void onComplete(SpotXAd spotXAd) {
        destroyTimer();
    }

    @Override
    public void onSkip(SpotXAd spotXAd) {
        destroyTimer();
    }

    @Override
    public void onError(SpotXAd spotXAd, Error error) {
        destroyTimer();
    }

    @Override
    public void onGroupComplete() {}

    /**
     * The View interface that AdController supports.
     */
    public interface View {
        public void setCloseButtonVisible(boolean isVisible);
    }
}
