/*
 * Runnable that stores the countdown URL and ad length on the timer view, then loads that URL in
 * the view's WebView; any exception goes to the ad's reportException.
 */
package com.brameno.ad.sdk.view;

/**
 * Loads the countdown timer page into the timer view's WebView.
 * */
final class TimerUrlLoader implements Runnable {

	final  RhythmTimerView timerView;
	final String countDownTimerUrl;
	final int totalVideoDuration;

	 TimerUrlLoader(RhythmTimerView timerView,String countDownTimerUrl,int totalVideoDuration) {
		this.timerView = timerView;
		this.countDownTimerUrl = countDownTimerUrl;
		this.totalVideoDuration = totalVideoDuration;
	}

	@Override
	public void run() {
		try{
		// Set before loading, because the page-finished handler creates the timer only when the
		// finished URL equals timerUrl, passing totalDuration in whole seconds, e.g. 15500 ms
		// becomes 15.
		timerView.timerUrl = countDownTimerUrl;
		timerView.totalDuration = totalVideoDuration;
		timerView.webView.loadUrl(countDownTimerUrl);
		}catch(Exception e){
			
			if(timerView.rhythmVideoAdInternal != null && timerView.rhythmVideoAdInternal.rhythmVideoAd != null)
				timerView.rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
		}
	}
}
