/*
 * Keeps one shared, hidden web view that loads the ad page in the background and walks it through
 * the State values, so an activity can show it at once. instance() builds it lazily under the
 * class lock. destroyInstance() tears it down and then builds and prepares a replacement, so a
 * fresh view starts loading right after the old one goes. prepare() loads the configured ad URL,
 * page events come back through M2MWebViewClient listeners, preload() passes the action payload to
 * page script, and prepareToShow() and unload() drive the later steps. The state and the preload
 * flag are static, so they are shared across successive instances.
 */
package com.nortafen.m2m.internal.webview;

import static com.nortafen.m2m.internal.webview.M2MWebView.State.*;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;
import com.nortafen.m2m.internal.util.ConnectivityMonitor;
import com.moat.analytics.mobile.ine.MoatFactory;
import com.moat.analytics.mobile.ine.WebAdTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WebView subclass used to interface with the M2M web functions and detect state changes.
 */
public class M2MWebView extends WebView {
    /**
     * Set once preload() has sent the payload so it is not sent twice; prepare() and a move to
     * SETUPCOMPLETE clear it so the next setup can preload again.
     */
    private static boolean didPreload = false;
    private static M2MWebView webView = null;
    private static String TAG = "inmarket." + M2MWebView.class.getSimpleName();
    /**
     * Lifecycle stage shared through the static setState/getState; it outlives any one view, and
     * instance() resets it to UNDEFINED whenever it creates one.
     */
    private static State state = UNDEFINED;
    private WebAdTracker webAdTracker;
    private M2MWebViewClient webViewClient;
    public String payload = null;
    private boolean retryLoadingInterstitialUrl = false;
    /**
     * Last non-null listener passed to prepare(), kept so a connectivity change can rerun prepare
     * with it.
     */
    private M2MWebViewClientListener cListener = null;
    /**
     * Registered for connectivity-change broadcasts in the constructor and unregistered in
     * destroyInstance(); each broadcast reruns prepare(), which for example reloads the ad page
     * once the device is online and the state is still UNDEFINED or CLEAN.
     */
    private ConnectivityMonitor connectivityMonitor = new ConnectivityMonitor() {
        @Override
        public void onReceive(Context context, Intent intent) {
            prepare(cListener);
        }
    };
    private Context wContext;

    private M2MWebView(Context context) {
        super(context);
        this.wContext = context;
        // Exposes the bridge to page scripts as window.M2MWebView, so the page can call callUri
        // and OnPreload.
        addJavascriptInterface(new M2MJsInterface(this), "M2MWebView");
		context.registerReceiver(connectivityMonitor,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * A repeat of the current state is ignored, so the log records only real transitions.
     */
    public static void setState(State aState) {
        if (state == aState) {
            return;
        }

        Log.v(TAG, "setState from " + state + " to " + aState);
        state = aState;

        if (state == SETUPCOMPLETE) {
            // When setup is needed again we need to preload again later
            didPreload = false;
        }
    }

    public static State getState() {
        return state;
    }

    /**
     * Constructs a WebView instance, then sets it up for M2M Web.
     *
     * @param context this web view is tied to.
     * @return the shared web view, created on first use.
     */
    public synchronized static M2MWebView instance(final Context context) {
        // Creation is lazy and happens under the class lock; a later call with another context
        // still gets the first view, which stays bound to the context it was built with.
        if (webView == null) {
            M2MWebView webView_ = new M2MWebView(context);
            setState(UNDEFINED);

            webView = webView_;
            // Hidden until M2MWebViewActivity attaches it and makes it VISIBLE; colour 0 is fully
            // transparent, so only the page's own content draws.
            webView_.setVisibility(View.GONE);
            webView_.setBackgroundColor(0);
            webView_.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));

            WebSettings webSettings = webView_.getSettings();
            // Script-opened windows, JavaScript and DOM storage are all enabled; window requests
            // from the page end up in onCreateWindow below.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // console.log and other JS things forwarded to Android log:
            webView_.setWebChromeClient(new WebChromeClient() {
                private String TAG = "inmarket.M2MWebChromeClient";

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d(TAG, "instance().webclient - console: " + cm.message() + " -- From line "
                            + cm.lineNumber() + " of " + cm.sourceId());
                    // Returning true marks the message as handled, so the platform does not log it
                    // a second time.
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    Log.d(TAG,
                            "instance().webclient - url " + view.getUrl() + ", current progress: " + newProgress + "%");
                }

                @SuppressLint("NewApi")
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    Log.d(TAG, "instance().webclient - spawning new webview");

                    // Each new window becomes a child WebView inside this one; handing it back
                    // through the transport and sending resultMsg completes the page's request,
                    // and returning true reports that a window was created.
                    WebView newWebView = new WebView(context);
                    view.addView(newWebView);

                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }
            });

            // Uses the typed overload below so getWebViewClient() can return the M2MWebViewClient.
            webView_.setWebViewClient(new M2MWebViewClient(webView_));

            // The payload may still be null here; preload() fetches it again in that case.
            webView_.payload = com.nortafen.m2m.internal.State.singleton().getDecisionData().getCompleteActionPayLoad();

            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            Log.v(TAG, String.format("instance() - using dimensions: %d, %d", width, height));
            // Lays the detached, GONE view out at full display size so the page has real
            // dimensions while it loads off screen; a 1080x1920 display gives bounds
            // (0,0)-(1080,1920).
            webView_.layout(0, 0, width, height);

            // The ad tracker is created only when config enables it; startTracking and
            // stopTracking check the flag again and skip a null tracker.
            if (M2MSvcConfig.instance(context).isMoatEnabled()) {
                webView_.webAdTracker = MoatFactory.create().createWebAdTracker(webView_);
            }

            Log.v(TAG, "instance() - returning a new M2MWebView " + webView_ + " for impression ");
        }
        return webView;
    }

    /**
     * Stops tracking, unregisters the receiver and destroys the view before dropping the
     * reference. It then builds a replacement from the stored app context and prepares it with no
     * listener, so the new view starts loading from UNDEFINED.
     */
    public synchronized static void destroyInstance() {
        if (webView != null) {
            if (webView.webAdTracker != null) {
                webView.webAdTracker.stopTracking();
            }
            webView.wContext.unregisterReceiver(webView.connectivityMonitor);
            webView.destroy();
            webView = null;
            instance(com.nortafen.m2m.internal.State.singleton().getContext()).prepare(null);
        }
    }

    public synchronized static void startTracking() {
        if (webView != null && webView.webAdTracker != null &&
                M2MSvcConfig.instance(webView.getContext()).isMoatEnabled()) {
            webView.webAdTracker.startTracking();
        }
    }

    public synchronized static void stopTracking() {
        if (webView != null && webView.webAdTracker != null &&
                M2MSvcConfig.instance(webView.getContext()).isMoatEnabled()) {
            webView.webAdTracker.stopTracking();
        }
    }

    /**
     * Overloads rather than overrides the platform setter: it keeps a typed copy for
     * getWebViewClient() and still hands the same client to the platform.
     */
    public void setWebViewClient(M2MWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        super.setWebViewClient(webViewClient);
    }

    @Override
    public M2MWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public String getPayload() {
        return payload;
    }

	/**
	 * Runs script by loading a javascript: URL. The text is not escaped here, so callers must pass
	 * valid script and quote any strings, as M2MWebViewActivity does with jsStringLiteral.
	 */
	public void javascriptWrapper(String js) {

		Log.d(TAG, "javascriptWrapper(" + js + ")");


		this.loadUrl("javascript:" + js);

    }


    /**
     * Clears the preload flag and records the listener, then acts on the current state only when
     * online. UNDEFINED or CLEAN loads the configured ad URL, SETUPCOMPLETE asks the client to use
     * its load-finished listener, and other states only log. A null listener leaves the previous
     * cListener in place.
     */
    public void prepare(M2MWebViewClientListener listener) {
        didPreload = false;
        if (listener != null) {
            webViewClient.addListener(listener);

            cListener = listener;
        }
        // Serialises the state check and the load between callers such as onCreate and the
        // connectivity receiver.
        synchronized (this) {
            if (ConnectivityMonitor.isConnected(this.getContext())) {


                if ((state == UNDEFINED || state == CLEAN) && wContext != null) {

                    M2MSvcConfig config = M2MSvcConfig.instance(wContext);
                    if (config != null) {
                        Log.v(TAG, String.format("prepare() - loading ad url %s", config.getAdUrl()));
                        this.loadUrl(config.getAdUrl());
                    }
                    else {
                        Log.v(TAG, "prepare() - mConfig is null, so NOT loading ad url");
                    }
                }
                else if (state == SETUPCOMPLETE) {
                    Log.v(TAG,
                            "prepare() - webview state is SETUPCOMPLETE, so calling webViewClient.useLoadFinishedListener()");
                    webViewClient.useLoadFinishedListener();
                }
                else {
                    Log.v(TAG, String.format(
                            "prepare() - not trying to loadAdUrl given state=%s and wContext=%s",
                            state, wContext));
                }
            }
            else {
                Log.v(TAG, "prepare() - we are not connected");
                // Offline, nothing is loaded; the connectivity receiver reruns prepare when the
                // network changes.
                retryLoadingInterstitialUrl = true;
            }
        }
    }

    /**
     * Sends preload(payload) to page script at most once per setup. It skips when a preload was
     * already sent or when the view is preloading, preloaded or showing.
     */
    public void preload() {
        if (!didPreload && state != SHOWING && state != PRELOADING && state != PRELOADCOMPLETE) {

            // Set before the payload check, so a null payload also blocks further preloads until
            // prepare() or a move to SETUPCOMPLETE clears the flag.
            didPreload = true;

            if (payload == null) {
                Log.v(TAG, String.format("preload() - this.payload was null, so getting complete action payload"));
                payload = com.nortafen.m2m.internal.State.singleton().getDecisionData().getCompleteActionPayLoad();
            }

            if (payload != null) {
                Log.v(TAG, String.format(
                        "preload() - setting state to PRELOADING and calling javascriptWrapper preload"));
                setState(PRELOADING);
                // The payload is inserted as raw script, so it must already be a valid JavaScript
                // expression such as a JSON object.
                javascriptWrapper("preload(" + payload +")");
            }

            else {
                Log.v(TAG, String.format("preload() - this.payload still null, so doing nothing"));
            }

        }
        else {
            Log.v(TAG, String.format(
                    "preload() - not preloading, given that didPreload=%s and state=%s",
                    didPreload, state));
        }
    }


    /**
     * Unloads a preloaded or showing view and runs onComplete when the page reports removal or an
     * error; otherwise it runs onComplete at once. Because && binds tighter than ||,
     * PRELOADCOMPLETE unloads even with a null onComplete, while SHOWING needs a non-null one.
     */
    public void resetIfNeeded(final Runnable onComplete) {
	    Log.d(TAG, "resetIfNeeded() - State before Reset:"+state.toString());
        com.nortafen.m2m.internal.State.singleton().isForeground(this.getContext());

        if (state == PRELOADCOMPLETE || state == SHOWING && onComplete != null) {
            Log.v(TAG, "unloading, given then state is " + state + " and onComplete is null == " + (onComplete == null));

            // One-shot listener that removes itself on the first removal or error callback, so
            // later unloads do not rerun onComplete.
            getWebViewClient().addListener(new GenericM2MWebViewClientListener() {
                @Override
                public void removeM2MWebViewActivity(final M2MWebView webView) {
                    webView.getWebViewClient().removeListener(this);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }

                @Override
                public void onError(M2MError err, M2MWebView webView) {
                    webView.getWebViewClient().removeListener(this);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            });
            unload();
            // Cleared so the next preload fetches a fresh payload from decision data.
            payload = null;
        }
        else if( onComplete != null) {
            onComplete.run();
        }

    }

    public void prepareToShow() {
        javascriptWrapper("prepareToShow()");
    }

    /**
     * Asks page script to unload and watches for the removal callback with a temporary listener.
     * Whichever comes first, that callback or a 3000 ms main-thread timer, removes the listener
     * from the shared view's client. The AtomicBoolean keeps the second path from removing it
     * again.
     */
    public void unload() {
        final AtomicBoolean unloaded = new AtomicBoolean(false);
        GenericM2MWebViewClientListener l = new GenericM2MWebViewClientListener() {
            @Override
            public void removeM2MWebViewActivity(M2MWebView webView) {
                if (!unloaded.get()) {
                    unloaded.set(true);
                    M2MWebView.webView.webViewClient.removeListener(this);
                }
            }
        };
        webViewClient.addListener(l);
        javascriptWrapper("unload()");
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if ( !unloaded.get()) {
                    unloaded.set(true);
                    webView.webViewClient.removeListener(l);
                }
        }, 3000);
    }

    /**
     * Stages the shared view passes through; UNDEFINED is the starting value and is set again
     * whenever instance() creates a view.
     */
    public static enum State {
        INITIALIZING,
        SETUPCOMPLETE,    // Things like CHECK_IN and setup have completed
        PRELOADING,       // js for initial preload call made
        PRELOADCOMPLETE, // App sends response saying it is ready to be displayed on screen
        READYTOSHOW,     // App calls prepareToShow on M2M WEB JSlib
        SHOWING,         // App has taken the view and is displayed
        CLEAN,           // Only basics loaded: CHECK_IN, etc.
        FAILURE,
        UNDEFINED,
    }

}
