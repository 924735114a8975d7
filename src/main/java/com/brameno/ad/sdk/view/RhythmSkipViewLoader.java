/*
 * Runnable that loads one URL into a skip view's webview, meant to run on the UI thread. A load
 * failure is reported only when both the internal ad and its rhythmVideoAd exist; otherwise it is
 * ignored.
 */
package com.brameno.ad.sdk.view;

/*package*/final class RhythmSkipViewLoader implements Runnable {

  RhythmSkipViewLoader(final RhythmSkipView paramRhythmSkipView, final String paramString) {
    skipView = paramRhythmSkipView;
    url = paramString;
  }

  public final void run() {
    try {
      this.skipView.webview.loadUrl(this.url);
    }
    catch (Exception localException) {
      if ((this.skipView.rhythmVideoAdInternal == null) || (this.skipView.rhythmVideoAdInternal.rhythmVideoAd == null)) return;
      RhythmVideoAdInternal rhythmVideoAdInternal = this.skipView.rhythmVideoAdInternal;
      rhythmVideoAdInternal.rhythmVideoAd.reportException(Thread.currentThread(), localException);
    }
  }

  final RhythmSkipView skipView;
  final String url;
}
