/*
 * Wraps a WebView in its own view tree and swaps it for a full-screen custom view on request. The
 * constructor nests the web view inside a main layout that sits over a hidden black full-screen
 * container. Showing a custom view places it in that container and hides the web view; hiding it
 * reverses this and calls the stored callback. Only one custom view is held at a time.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class RhythmWebView extends WebView {
	/**
	 * Root of the view tree built in the constructor.
	 */
	RelativeLayout layout;
	private static final RelativeLayout.LayoutParams COVER_SCREEN_PARAMS = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	private View customView;
	private FrameLayout fullScreenContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private RelativeLayout browserFrameLayout;
	private RelativeLayout mainView;
	/**
	 * Shared by every instance; each constructor call sets its gravity to center.
	 */
	private static FrameLayout.LayoutParams FULL_SCREEN_PARAMS;

	static
	{
		FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public RhythmWebView(Context context) {
		super(context);

		layout = new RelativeLayout(context);
		browserFrameLayout = new RelativeLayout(context);
		mainView = new RelativeLayout(context);

		mainView.setLayoutParams(COVER_SCREEN_PARAMS);
		fullScreenContainer = new FrameLayout(context);
		FULL_SCREEN_PARAMS.gravity = Gravity.CENTER;
		fullScreenContainer.setLayoutParams(FULL_SCREEN_PARAMS);
		fullScreenContainer.setBackgroundColor(Color.BLACK);
		fullScreenContainer.setVisibility(View.GONE);

		// The container is added before the main view, so the main view is drawn on top of it.
		browserFrameLayout.addView(fullScreenContainer);
		browserFrameLayout.addView(mainView);

		this.layout.addView(browserFrameLayout, COVER_SCREEN_PARAMS);
		mainView.addView(this);

	}

	public final void onHideCustomView() {
		// Does nothing when no custom view is showing, so the callback is only called after a show
		// has stored one.
		if (this.customView == null)
			return;

		this.customView.setVisibility(View.GONE);
		this.fullScreenContainer.removeView(this.customView);
		this.customView = null;
		this.fullScreenContainer.setVisibility(View.GONE);
		this.customViewCallback.onCustomViewHidden();
		setVisibility(View.VISIBLE);
	}

	public final void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
		// A second request while a view is showing is declined at once by telling its callback the
		// view is hidden.
		if (customView != null) {
			paramCustomViewCallback.onCustomViewHidden();
			return;
		}

		if (paramView != null)
			fullScreenContainer.addView(paramView);

		customView = paramView;
		customViewCallback = paramCustomViewCallback;
		fullScreenContainer.setVisibility(View.VISIBLE);
		setVisibility(View.GONE);
	}
}
