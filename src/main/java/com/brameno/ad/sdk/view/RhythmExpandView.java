/*
 * Moves the ad view out of its parent and re-hosts it inside a black, touch-absorbing frame that
 * is added to the activity's content root. A transparent placeholder is left in the ad's old slot.
 * expand() reads an optional size, offset and second-page "URL" from the stored url and converts
 * dips to pixels. It shrinks the size to fit the display, hands it to the ad, and can swap in a
 * second web view before reparenting the ad at full size. resize() takes width, height, offsetX
 * and offsetY from its own url and places a rect relative to the ad's on-screen position, kept
 * inside the root view. The same reparenting then runs with that rect. Each public path catches
 * every exception and reports it through rhythmVideoAd.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.Util;

public final class RhythmExpandView 
{
	/**
	 * Holds pixel rects of the screen, root view and ad, each paired with a dip copy. resize()
	 * rebuilds a fresh instance on every call from the current layout.
	 */
	final class MraidScreenMetrics
	{
	    private final Context mContext;
	    private final float mDensity;
	    final Rect mScreenRect;
	    final Rect mScreenRectDips;
	    final Rect mRootViewRect;
	    final Rect mRootViewRectDips;
	    final Rect mCurrentAdRect;
	    final Rect mCurrentAdRectDips;
	    final Rect mDefaultAdRect;
	    final Rect mDefaultAdRectDips;

	    MraidScreenMetrics(Context paramContext, float paramFloat)
	    {
	      this.mContext = paramContext.getApplicationContext();
	      this.mDensity = paramFloat;

	      this.mScreenRect = new Rect();
	      this.mScreenRectDips = new Rect();
	      this.mRootViewRect = new Rect();
	      this.mRootViewRectDips = new Rect();
	      this.mCurrentAdRect = new Rect();
	      this.mCurrentAdRectDips = new Rect();
	      this.mDefaultAdRect = new Rect();
	      this.mDefaultAdRectDips = new Rect();
	    }

	    /**
	     * Divides each edge by the current display density and adds 0.5 before truncating, so
	     * positive values round half up. For example, 301 px at density 2.0 gives 150.5 + 0.5,
	     * which becomes 151 dips. The density is read from resources here; mDensity is not used.
	     */
	    final void convertToDips(Rect paramRect1, Rect paramRect2)
	    {
	      int i = (int)(paramRect1.left / this.mContext.getResources().getDisplayMetrics().density + 0.5F);
	      int j = (int)(paramRect1.top / this.mContext.getResources().getDisplayMetrics().density + 0.5F);
	      int k = (int)(paramRect1.right / this.mContext.getResources().getDisplayMetrics().density + 0.5F);
	      int m = (int)(paramRect1.bottom / this.mContext.getResources().getDisplayMetrics().density + 0.5F);
	      paramRect2.set(i, j, k, m);
	    }
	}
	
	/**
	 * Plain holder for the dip values that expand() parses from its url: width, height and the x,
	 * y offset.
	 */
	private static final class RhythmExpandViewDimensions
	{
		public int x;
		public int y;
		public int width;
		public int height;
	};
	
	/**
	 * Client for the two-part web view. Returning false from shouldOverrideUrlLoading lets the
	 * WebView load every navigated URL itself.
	 */
	private final class AppWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
		}
	}
	
	/**
	 * Ids that mark the transparent placeholder and the black background frame. addToExpandView
	 * checks the ad's parent against ID_EXPAND_BACKGROUND to tell whether the ad is already
	 * re-hosted.
	 */
	static final int ID_EXPAND_PLACEHOLDER = 5000;
	static final int ID_EXPAND_BACKGROUND = 5010;
	
	/**
	 * Query string that expand() parses; resize() is given its own url instead.
	 */
	private String url;
	private MraidScreenMetrics mScreenMetrics;

	/**
	 * Set by expand() to true when the url carries a non-null "URL" parameter.
	 */
	boolean isTwoPart = false;

	private String twoPartUrl = "";
	/**
	 * Owned by this object: expand() replaces it on every two-part expand, and cleanUp() releases
	 * it.
	 */
	RhythmWebView twoPartWebView = null;

	RhythmVideoAdInternal rhythmVideoAdInternal;
	
	public RhythmExpandView(String url, RhythmVideoAdInternal rhythmVideoAdInternal) 
	{
		this.url = url;
		this.rhythmVideoAdInternal = rhythmVideoAdInternal;
	}
	
	
	/**
	 * Releases the second-page web view and drops the reference, so a later expand starts from
	 * none.
	 */
	public final void cleanUp()
	{
	    Util.cleanWebView(twoPartWebView);
	    twoPartWebView = null;
	}

	/**
	 * Returns the android.R.id.content view of the ad's window hierarchy. That view is the parent
	 * that addToExpandView attaches the background frame to. Returns null when there is no ad or
	 * no root view.
	 */
	final ViewGroup getRootView()
	{
	    if(null == rhythmVideoAdInternal)
	    	return(null);

	    View localView = rhythmVideoAdInternal.getRootView();
	    if(null == localView)
	    	return(null);

	    localView = localView.findViewById(android.R.id.content);

	    return((ViewGroup)localView);
	}
	
	/**
	 * Bounds value by min and max, applying max first and then min. If max is below min, min wins:
	 * clampInt(0, 50, -20) gives max(0, -20), which is 0.
	 */
	private static int clampInt(int paramInt1, int paramInt2, int paramInt3)
	{
	    return Math.max(paramInt1, Math.min(paramInt2, paramInt3));
	}

	/**
	 * Multiplies by density and rounds half up, e.g. 75 dips at density 1.5 gives 112.5 + 0.5,
	 * which becomes 113 px.
	 */
	private static int dipsToIntPixels(float f, Context paramContext) {
		  int i = (int)(f * paramContext.getResources().getDisplayMetrics().density + 0.5F);
	    return i;
	  }

     /**
      * Integer.parseInt throws when a parameter is missing or not numeric. That exception lands in
      * the outer catch, and nothing is resized.
      */
     public final void resize(Context context, String url)
     {
        try
        {
            ViewGroup localView = getRootView();

            int w = Integer.parseInt(ClickHandler.getQueryParameters(url, "width"));
            int h = Integer.parseInt(ClickHandler.getQueryParameters(url, "height"));
            int offsetX = Integer.parseInt(ClickHandler.getQueryParameters(url, "offsetX"));
            int offsetY = Integer.parseInt(ClickHandler.getQueryParameters(url, "offsetY"));
            
            // Screen metrics are built only when the ad exists; the placement below reads
            // mScreenMetrics regardless.
            if (rhythmVideoAdInternal != null)
            {
                try
                {
                	DisplayMetrics localDisplayMetrics = context.getResources().getDisplayMetrics();
                    mScreenMetrics = new MraidScreenMetrics(context, localDisplayMetrics.density);

                    // Screen size.
                    mScreenMetrics.mScreenRect.set(0, 0, localDisplayMetrics.widthPixels, localDisplayMetrics.heightPixels);
                    mScreenMetrics.convertToDips(mScreenMetrics.mScreenRect, mScreenMetrics.mScreenRectDips);
                    new StringBuilder().append("displayMetrics (").append(localDisplayMetrics.widthPixels).append(", ").append(localDisplayMetrics.heightPixels).append(") ");

                    // Root view location and size.
                    int[] arrayOfInt = new int[2];
                    // Without a root view, mRootViewRect stays (0,0,0,0). The clamp below then
                    // pins the rect's left and top to 0.
                    if (localView != null)
                    {
                        localView.getLocationOnScreen(arrayOfInt);
                        mScreenMetrics.mRootViewRect.set(arrayOfInt[0], arrayOfInt[1], localView.getWidth() + arrayOfInt[0], localView.getHeight() + arrayOfInt[1]);
                        mScreenMetrics.convertToDips(mScreenMetrics.mRootViewRect, mScreenMetrics.mRootViewRectDips);
                    }

                    // Default ad location and size.
                    rhythmVideoAdInternal.getLocationOnScreen(arrayOfInt);
                    // Default and current ad rects both come from the ad's present on-screen
                    // position, so here they are equal.
                    mScreenMetrics.mDefaultAdRect.set(arrayOfInt[0], arrayOfInt[1], rhythmVideoAdInternal.getWidth() + arrayOfInt[0], rhythmVideoAdInternal.getHeight() + arrayOfInt[1]);
                    mScreenMetrics.convertToDips(mScreenMetrics.mDefaultAdRect, mScreenMetrics.mDefaultAdRectDips);

                    // Current ad location and size.
                    rhythmVideoAdInternal.getLocationOnScreen(arrayOfInt);
                    mScreenMetrics.mCurrentAdRect.set(arrayOfInt[0], arrayOfInt[1], rhythmVideoAdInternal.getWidth() + arrayOfInt[0], rhythmVideoAdInternal.getHeight() + arrayOfInt[1]);
                    mScreenMetrics.convertToDips(mScreenMetrics.mCurrentAdRect, mScreenMetrics.mCurrentAdRectDips);
                }
                catch (Exception localException)
                {
                	if(null != rhythmVideoAdInternal.rhythmVideoAd)
                		rhythmVideoAdInternal.rhythmVideoAd.reportException(localException);
                }
            }
            // Convert the widths and heights to pixels.

            int width = dipsToIntPixels(w, context);
            int height = dipsToIntPixels(h, context);
            // Offsets are converted too, so every value the rect math below uses is in pixels.
            offsetX = dipsToIntPixels(offsetX, context);
            offsetY = dipsToIntPixels(offsetY, context);
            new StringBuilder().append("resize width,height,offsetX,offsetY (").append(width).append(", ").append(height).append(", ").append(offsetX).append(", ").append(offsetY).append(") ");

            // Create a rect using offsetX, offsetY, w, and h.     
            int left = mScreenMetrics.mDefaultAdRect.left + offsetX;
            // The new rect is anchored at the ad's on-screen top-left plus the offset. For
            // example, an ad at (0, 300) with offsetY 20 dips at density 2.0 gets top = 340.
            int top = mScreenMetrics.mDefaultAdRect.top + offsetY;
            
            new StringBuilder().append("mScreenMetrics left,top (").append(mScreenMetrics.mDefaultAdRect.left).append(", ").append(mScreenMetrics.mDefaultAdRect.top).append(") ");
            Rect rect = new Rect(left, top, (left + width), (top + height));

            new StringBuilder().append("margin rect left,top,right,bottom (").append(left).append(", ").append(top).append(", ").append(left).append(width).append(", ").append(top).append(height).append(") ");
            Rect mRootViewRect = mScreenMetrics.mRootViewRect;

            // Make sure the rect is on-screen by offsetting it so that any
            // off-screen edges of rect are nudged over until the rect lies
            // within the rootView, as far as its size allows.
            if ((rect.width() > mRootViewRect.width()) || (rect.height() > mRootViewRect.height()))
                new StringBuilder().append("resizeProperties specified a size (").append(w).append(", ").append(h).append(") and offset (").append(offsetX).append(", ").append(offsetY).append(") that doesn't allow the ad to appear within the max allowed size (").append(mScreenMetrics.mRootViewRectDips.width()).append(", ").append(mScreenMetrics.mRootViewRectDips.height()).append(")");

            // Slides the rect so it stays inside the root view without changing its size. Example:
            // with root (0,0,1080,1920), left 900 and width 400, the largest allowed left is 680,
            // so left becomes 680. A rect wider than the root is pinned to the root's left edge.
            rect.offsetTo(clampInt(mRootViewRect.left, rect.left, mRootViewRect.right - rect.width()),
                         clampInt(mRootViewRect.top, rect.top, mRootViewRect.bottom - rect.height()));

            // Set the layoutParams for the mraid ad to the new size and location.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(rect.width(), rect.height());
            // The background frame is added to the root view, so screen coordinates are turned
            // back into margins relative to that root.
            layoutParams.leftMargin = (rect.left - mScreenMetrics.mRootViewRect.left);
            layoutParams.topMargin = (rect.top - mScreenMetrics.mRootViewRect.top);
            if(null != rhythmVideoAdInternal )
            {
                // The ad gets the same size and margins that are used for the background frame
                // below.
                rhythmVideoAdInternal.setDisplayStateProperties(layoutParams);
            }
            // Reparents the ad into a background frame sized and positioned by these params.
            addToExpandView(layoutParams, localView);
        }
        catch (Exception e)
        {
        	if(null != rhythmVideoAdInternal.rhythmVideoAd)
        		rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
        }
      }

	
	/**
	 * Scales the requested width and height down to the default display size, keeping the aspect
	 * ratio. The returned params carry only width and height, so the input margins are not kept.
	 */
	private FrameLayout.LayoutParams withinBounds(RhythmExpandViewDimensions newSize, FrameLayout.LayoutParams layoutParams)
	{
		if(null == rhythmVideoAdInternal)
			return(new FrameLayout.LayoutParams(0,0));
		
		float density = rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;
		// Display.getSize gives the usable display size in pixels. This is the upper bound for
		// both dimensions.
		Display display = ((WindowManager) rhythmVideoAdInternal.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int maxAcceptableWidth = size.x;
		int maxAcceptableHeight = size.y;
		
		Rect rectgle= new Rect();
		// Casting the ad's context to Activity throws ClassCastException for other contexts.
		// expand() catches and reports that exception.
		Window window= ((Activity) rhythmVideoAdInternal.getContext()).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		// The content view's top offset is used as the status bar height.
		int statusBarHeight = window.findViewById(android.R.id.content).getTop();
		
		// The height limit is reduced by the status bar only when density is exactly 1.0.
		if(density ==1.0)
		{
			maxAcceptableHeight-= statusBarHeight;
		}
		
		int WidthToResize = layoutParams.width;
		int HeightToResize = layoutParams.height;
		int xPad = 0;
		int yPad = 0;

		if (null != newSize)
		{
			xPad  = (int)(newSize.x * density);
			yPad = (int)(newSize.y * density);
		}
		
		new StringBuilder().append("Max ").append(maxAcceptableWidth).append(":").append(maxAcceptableHeight).append(" Curr ").append(WidthToResize).append(":").append(HeightToResize);
		int cycleCount = 0;

		// Scale down keeping the aspect ratio, for at most two passes.
		while((WidthToResize > maxAcceptableWidth) || (HeightToResize > maxAcceptableHeight)) 
	    {
			// Height-to-width ratio of the current size, recomputed on each pass.
			float aspectRatio = (float)HeightToResize / WidthToResize;
			int WidthDiff = WidthToResize - maxAcceptableWidth;
			int HeightDiff = HeightToResize - maxAcceptableHeight;
			int HeightBasedOnWidthDiff = (int)(WidthDiff * aspectRatio);
			int WidthBasedOnHeightDiff = (int)(HeightDiff * aspectRatio);

		    // Chooses which side to pin to its limit. Example: 2000x1000 against a 1080x1920 limit
		    // gives ratio 0.5, a width excess of 920 (scaled to 460) and a height excess of -920
		    // (scaled to -460). The first branch wins, giving 1080x540.
		    if(HeightBasedOnWidthDiff > WidthBasedOnHeightDiff) 
		    {
		    	HeightToResize = (int)(aspectRatio * maxAcceptableWidth);
		    	WidthToResize = maxAcceptableWidth;
		    } 
		    else 
		    {
		      WidthToResize = (int)((float)maxAcceptableHeight / aspectRatio);
		      HeightToResize = maxAcceptableHeight;
		    }
		    // At most two passes run. After the second pass the loop exits even if a side is still
		    // over its limit.
		    cycleCount++;
		    if(cycleCount >= 2)
		    	break;
		}

		int XPadding = 0;
		int YPadding = 0;
		if(WidthToResize + xPad > maxAcceptableWidth)
			XPadding = 0;
		else
			XPadding = xPad;
		
		if(HeightToResize + yPad > maxAcceptableHeight)
			YPadding = 0;
		else 
			YPadding = yPad;

	    new StringBuilder().append("Width:").append(WidthToResize).append(" Height:").append(HeightToResize).append(" Xpad:").append(XPadding).append(" Ypad:").append(YPadding);

	    // Only the fitted width and height are returned; the padding values above are not applied
	    // to it.
	    FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(WidthToResize, HeightToResize);

	    return localLayoutParams;
	}
	
	
	/**
	 * Must run with the ad attached to a parent. addToExpandView reparents it, and a second call
	 * only updates the background frame's params.
	 */
	protected final void expand()
	{
		if(null == rhythmVideoAdInternal)
			return;

		String twoPartParameterUrl = null;

		try
		{
	    	twoPartParameterUrl = "URL";
	    	// The second-page mode depends only on whether the url has a "URL" query parameter.
	    	isTwoPart = (!Util.isNull(ClickHandler.getQueryParameters(url, twoPartParameterUrl) ) );
	
	
			// get the default view, for use in creating the expand view, and
			// its layout parameters.
			final ViewGroup defaultView = getRootView();
			float density = rhythmVideoAdInternal.getContext().getResources().getDisplayMetrics().density;

			RhythmExpandViewDimensions newSize = new RhythmExpandViewDimensions();
			//  the new width & height to use for this expanding view.
			//  otherwise, we will use the existing one.			
			String widthParameter;
			String heightParameter;
			String xOffsetParameter;
			String yOffsetParameter;
			
			widthParameter = "width";
			heightParameter = "height";
			xOffsetParameter = "x";
			yOffsetParameter = "y";
			
				
			// A custom size is used only when both width and height are present. A missing x or y
			// offset falls back to 0, and no size at all leaves newSize null.
			if ((null != ClickHandler.getQueryParameters(url,widthParameter )) && (null != ClickHandler.getQueryParameters(url,heightParameter)))
			{
					// A non-numeric value throws here and is reported by the catch at the end.
					newSize.width = Integer.parseInt(ClickHandler.getQueryParameters(url,widthParameter));
					newSize.height = Integer.parseInt(ClickHandler.getQueryParameters(url,heightParameter));

					if ((null != ClickHandler.getQueryParameters(url,xOffsetParameter )) && (null != ClickHandler.getQueryParameters(url,yOffsetParameter)))
					{
						newSize.x = Integer.parseInt(ClickHandler.getQueryParameters(url,xOffsetParameter));
						newSize.y = Integer.parseInt(ClickHandler.getQueryParameters(url,yOffsetParameter));
					}
					else 
					{
						newSize.x = 0;
						newSize.y = 0;
					}	
			}
			else
			{
				newSize = null;
			}
						
			FrameLayout.LayoutParams layoutParams;			
					
			// With no size given, the root view's current pixel size is used. If the root view is
			// also missing, no ad params are set.
			if (newSize == null) {
				if (defaultView != null)
				layoutParams = new FrameLayout.LayoutParams(defaultView.getWidth(), defaultView.getHeight());
				else
					layoutParams = null;
			} 
			else 
			{
				// There is adjustment to be done here to the expand size passed, to get it
				// back to a correctly rendered mode for fullscreen modes when scaling is set.
		    	Window window = ((Activity) rhythmVideoAdInternal.getContext()).getWindow();
				View contentRoot = window.findViewById(Window.ID_ANDROID_CONTENT);
				// The content view's top is taken as the status bar height and subtracted from the
				// y offset. The result is clamped at 0.
				int statusBarHeight = contentRoot.getTop();
				newSize.y -= (statusBarHeight);
				if(newSize.y < 0)
					newSize.y =0;
				// Convert the widths and heights according to the pixel density.
				layoutParams = 
				new FrameLayout.LayoutParams((int) (newSize.width * density), (int) (newSize.height * density));

				// Offsets become pixel margins, e.g. x = 10 at density 2.0 gives leftMargin 20.
				layoutParams.leftMargin = (int) (newSize.x * density);
				layoutParams.topMargin = (int) (newSize.y * density);
			} 

			if(null != layoutParams)
			{
				// With newSize null, withinBounds uses zero padding and fits only the root view's
				// size.
				FrameLayout.LayoutParams localLayoutparams = withinBounds(newSize, layoutParams);

						// set the new layout parameters for use by WebView once the expand completes
						if (null != rhythmVideoAdInternal )
						rhythmVideoAdInternal.setExpandLayoutParams(localLayoutparams);

						// The fitted size also sizes the second-page web view and its layout
						// below.
						int width = localLayoutparams.width;
						int height = localLayoutparams.height;

						if (isTwoPart) 
						{
							if (null != rhythmVideoAdInternal) 
							{
								twoPartUrl = ClickHandler.getQueryParameters(url,twoPartParameterUrl);

								// remove any existing webview cleanly
								if (null != twoPartWebView) 
								{
									// Any previous second-page view is cleaned before a new one
									// replaces it, so only one is ever held.
									Util.cleanWebView(twoPartWebView);
									twoPartWebView = null;
								}

								// load new content into the view
								twoPartWebView = new RhythmWebView(rhythmVideoAdInternal.getContext());
								twoPartWebView.setWebViewClient(new AppWebViewClient());
								twoPartWebView.setWebChromeClient(new WebChromeClient());

								// Set the width and height of the container.
								RelativeLayout.LayoutParams layoutParamsLocal = new RelativeLayout.LayoutParams(width, height);
								twoPartWebView.setLayoutParams(layoutParamsLocal);
								// The web view and its wrapper layout share one params object with
								// the fitted size.
								twoPartWebView.layout.setLayoutParams(layoutParamsLocal);

								// Replace the VPAID ad's layout with the two-part webview's layout in the container.
								RelativeLayout twoPartLayout = twoPartWebView.layout;
								// The VPAID ad's layout is removed from webViewLayout first, so
								// the second page takes its place in the container.
								if (null != rhythmVideoAdInternal.rhythmVpaidAdView)
								{
									RelativeLayout vpaidLayout = rhythmVideoAdInternal.rhythmVpaidAdView.layout;
									if (null != vpaidLayout)
										rhythmVideoAdInternal.webViewLayout.removeView(vpaidLayout);
								}
								if (null != twoPartLayout)
									rhythmVideoAdInternal.webViewLayout.addView(twoPartLayout);
								// The page is loaded only after the view is attached to the
								// container.
								twoPartWebView.loadUrl(twoPartUrl);
							}
						}
			}

			// add layout to root view
			if (null != defaultView) 
			{
				// In expand the background frame always fills the root. The fitted size reaches
				// only the ad, via setExpandLayoutParams.
				layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				addToExpandView(layoutParams, defaultView);
			}
		}
		catch(Exception e)
		{
			if(null != rhythmVideoAdInternal.rhythmVideoAd)
				rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
		}
	}
	/**
	 * Swaps the ad for a transparent placeholder in its parent and wraps the ad in a black frame
	 * that fills it. That frame is attached to paramViewGroup with paramLayoutParams.
	 */
	private void addToExpandView(FrameLayout.LayoutParams paramLayoutParams, ViewGroup paramViewGroup)
	{
		if(null == rhythmVideoAdInternal)
			return;

		FrameLayout localFrameLayout = new FrameLayout(rhythmVideoAdInternal.getContext());
		localFrameLayout.setId(ID_EXPAND_PLACEHOLDER);
		localFrameLayout.setBackgroundColor(0x00000000);
		// The placeholder reuses the ad's own layout params, so the old parent's layout keeps the
		// same space.
		ViewGroup.LayoutParams localMarginLayoutParams = rhythmVideoAdInternal.getLayoutParams();
		ViewGroup localViewGroup = (ViewGroup) rhythmVideoAdInternal.getParent();
		// Already inside the black frame: only apply the new params to that frame.
		if (localViewGroup.getId() == ID_EXPAND_BACKGROUND) {
			// Already re-hosted: only the background frame's size and position change, and no new
			// placeholder is made.
			localViewGroup.setLayoutParams(paramLayoutParams);
			return;
		}
		// Finds the ad's child index. If the ad is not found, index ends equal to count and the
		// placeholder goes last.
		int count = localViewGroup.getChildCount();
		int index = 0;

		for (index = 0; index < count; index++) {
			if (localViewGroup.getChildAt(index) == rhythmVideoAdInternal) {
				break;
			}
		}

		// The placeholder's tag records the ad's index, plus its four margins when its params
		// carry margins. For example, it might hold {2, 0, 16, 0, 0} or just {2}.
		if ((localMarginLayoutParams instanceof ViewGroup.MarginLayoutParams)) {
			ViewGroup.MarginLayoutParams localMarginLayoutParams1 = (ViewGroup.MarginLayoutParams) rhythmVideoAdInternal
					.getLayoutParams();
			int[] arrayOfInt2 = new int[5];
			arrayOfInt2[0] = index;
			arrayOfInt2[1] = localMarginLayoutParams1.leftMargin;
			arrayOfInt2[2] = localMarginLayoutParams1.topMargin;
			arrayOfInt2[3] = localMarginLayoutParams1.rightMargin;
			arrayOfInt2[4] = localMarginLayoutParams1.bottomMargin;
			localFrameLayout.setTag(arrayOfInt2);
		} else {
			int[] arrayOfInt1 = new int[1];
			arrayOfInt1[0] = index;
			localFrameLayout.setTag(arrayOfInt1);
		}

		// add the container to the parent's old position, reusing its layout
		// params
		localViewGroup.addView(localFrameLayout, index, localMarginLayoutParams);

		// remove the ad from the parent, now that the container occupies the
		// ad's old spot.
		localViewGroup.removeView(rhythmVideoAdInternal);

		// Add the container to root view.
		FrameLayout layout = new FrameLayout(rhythmVideoAdInternal.getContext());
		layout.setId(ID_EXPAND_BACKGROUND);
		// The frame is opaque black, so whatever sits behind the re-hosted ad is hidden.
		layout.setBackgroundColor(0xFF000000);
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			//Blocks clicks on expand background area.
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The ad fills the whole background frame.
		layout.addView(rhythmVideoAdInternal, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Add layout to root view
		new StringBuilder().append("layoutParams (").append(paramLayoutParams.width).append(", ").append(paramLayoutParams.height).append(") ");
		// From expand the frame fills the root; from resize it takes the clamped rect's size and
		// margins.
		paramViewGroup.addView(layout, paramLayoutParams);
	}

}
