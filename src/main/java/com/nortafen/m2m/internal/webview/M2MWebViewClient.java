package com.nortafen.m2m.internal.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2MError;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class M2MWebViewClient extends WebViewClient {

    private static final String TAG = "inmarket." + M2MWebViewClient.class.getSimpleName();
    /**
     * Reflection target for useListeners; method names passed as strings must exist on this
     * interface with matching parameter types.
     */
    private static final Class  listenerClass          = M2MWebViewClientListener.class;

    /**
     * Milliseconds the page has to finish before the timer moves the state to UNDEFINED.
     */
    private static final long TIMEOUT_INTERVAL = 20000;//set it 20 secs

    private M2MWebView                         webView;
    /**
     * Set only by onPageFinished when no error was seen, cleared by onPageStarted; gates URL
     * interception.
     */
    private boolean                            finished = false;
    /**
     * Set by either onReceivedError and cleared by onPageStarted; while set, onPageFinished does
     * nothing, so the timer keeps running.
     */
    private boolean                            hasError = false;
    private List<M2MWebViewClientListener> listeners = new ArrayList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private CountDownTimer timeOutCountDown;

    public M2MWebViewClient(M2MWebView view) {
        webView = view;
    }

    /**
     * Listeners are added, removed and invoked on the main thread.
     */
    public M2MWebViewClient addListener(M2MWebViewClientListener listener) {
        addOrRemoveListener(listener, true);
        return this;
    }

    public void removeListener(M2MWebViewClientListener listener) {
        addOrRemoveListener(listener, false);
    }

    private void addOrRemoveListener(final M2MWebViewClientListener listener, final boolean add) {
        synchronized (this.listeners) {
            // The change to the list is posted, so it takes effect later on the main thread, not
            // before this call returns.
            mainHandler.post(() -> {
                if (add) {
                    // Duplicate adds are ignored, so a listener is called once per event even if
                    // registered twice.
                    if (!this.listeners.contains(listener)) {
                        this.listeners.add(listener);
                    }
                } else {
                    this.listeners.remove(listener);
                }
            });
        }
    }

    /**
     * Resolves the listener method from the runtime classes of the arguments, then posts one task
     * that calls it on every listener. For example, useListeners("show", webView) looks up show
     * with the concrete class of webView.
     */
    private synchronized void useListeners(String method, final Object... params) {

        Class[] classes = new Class[params.length];

        for (int i = 0; i < params.length; i++) {
            // Uses the runtime class, not a declared type, so an argument whose class differs from
            // the interface parameter type does not match, and the lookup fails.
            classes[i] = params[i].getClass();
            Log.M.d(TAG, "useListeners() - Class for method "+method+": "+classes[i].getSimpleName());
        }

        Method m;
        try {
            m = listenerClass.getMethod(method, classes);

            Method finalM = m;
            // Listeners are invoked from the main looper whatever thread raised the event, holding
            // the list lock while iterating.
            mainHandler.post(() -> {

                synchronized(listeners) {
                    for (M2MWebViewClientListener l : listeners) {
                        try {
                            // A listener that throws is logged and the loop goes on to the next
                            // one.
                            finalM.invoke(l, params);
                        } catch (Exception exView) {
                            android.util.Log.e(TAG, "useListeners() - Attempt to invoke "+l.getClass().getSimpleName()+"::"+method +" caused exception: "+exView.getMessage(),exView);
                        }
                    }
                }
            });

        } catch (NoSuchMethodException e) {
            // If no method matches, nothing is posted and no listener hears of the event.
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        synchronized (this) {
            if (!this.finished) {
                Log.M.d(TAG, "shouldOverrideUrlLoading() - not finished, so returning "+url);
                return false;
            }
        }

        android.util.Log.v(TAG, "shouldOverrideUrlLoading() - url: " + url);
        // Web links are not loaded here; willSendRequestWithUrl hands them to listeners and true
        // stops the WebView from loading them.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            useListeners( "willSendRequestWithUrl", webView, url);
            return true;

        } else if (url.startsWith("about")) {
            // about: URLs must not fall through to the view intent below
            return false;

        } else if (url.startsWith("m2m://")) {
            M2mURI inmUri = M2mURI.parse(url);

            android.util.Log.d(TAG, "shouldOverrideUrlLoading() - host "+inmUri.getType());

            // Process host
            Intent intent = null;
            // Copied into the intent as the dismiss_on_success extra when an intent is built
            // below.
            boolean dismiss_on_success = false;

            if (inmUri.getType() == M2mURI.Type.INTERSTITIAL) {

                String path = inmUri.getPath().get(0);

                if (path != null) {
                    android.util.Log.d(TAG, "shouldOverrideUrlLoading() - path "+inmUri.getPath().get(0));

                    // Path commands are matched case-insensitively, except range, which must match
                    // exactly.
                    if (path.equalsIgnoreCase("didFinishPreload")) {
                        M2MWebView.setState(M2MWebView.State.PRELOADCOMPLETE);
                        useListeners("preloadCompleted", webView);

                    } else if (path.equalsIgnoreCase("didFinishPrepareToShow")) {
                        M2MWebView.startTracking();
                        useListeners("show", webView);

                    } else if (path.equalsIgnoreCase("didFinishLoad")) {
                        useListeners("loadFinished", webView);

                    } else if (path.equalsIgnoreCase("didFinishShow")) {

                        M2MWebView.setState(M2MWebView.State.SHOWING);

                        // Drops the stored payload once the interstitial is showing.
                        webView.payload = null;

                        // Engagement is allowed at once unless the service config says to wait for
                        // ready; with isWaitForReady true this sets false.
                        State.singleton().setReadyForEngagement(!M2MSvcConfig.instance(webView.getContext()).isWaitForReady());

                        try
                        {
                            // Clears the decision data's handlers and payload so a later
                            // interstitial does not reuse them.
                            State.singleton().getDecisionData().setInterstitialActionHandler(null);
                            State.singleton().getDecisionData().setLastLocalPushHandler(null);
                            State.singleton().getDecisionData().setCompleteActionPayLoad(null);
                        }
                        catch(JSONException ex)
                        {
                            Log.w(TAG, "JSONException", ex);
                        }

                    } else if (path.equalsIgnoreCase("didFinishUnload")) {
                        M2MWebView.setState(M2MWebView.State.CLEAN);
                        M2MWebView.stopTracking();
                        useListeners("removeM2MWebViewActivity", webView);

                    } else if (path.equalsIgnoreCase("didFinishHide")) {
                        M2MWebView.stopTracking();
                        useListeners("beginUnload", webView);

                        // An optional url query value on didFinishHide becomes a view intent fired
                        // after unload begins.
                        if (inmUri.hasQueryParms() && inmUri.getQueryValue("url") != null) {
                            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                            viewIntent.setData(Uri.parse(inmUri.getQueryValue("url")));
                            useListeners("fireIntent", webView, viewIntent);
                        }

                    } else if (path.equalsIgnoreCase("openBrowser")) {
                        final String openBrowserUrl = inmUri.getQueryValue("url");

                        String dismiss_when_open = inmUri.getQueryValue("dismissWebApp");
                        // dismissWebApp=true starts unloading before the browser intent is fired
                        // below.
                        if (dismiss_when_open != null && dismiss_when_open.equalsIgnoreCase("true")) {
                            useListeners("beginUnload", webView);
                        }

                        if (openBrowserUrl != null) {
                            Uri uri = Uri.parse(openBrowserUrl);
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                        }
                    }
                    else if (path.equalsIgnoreCase("click")) {
                        String target = inmUri.getQueryValue("target");
                        String url_s = inmUri.getQueryValue("url");
                        boolean dismiss = false;

                        Uri uri;
                        // A click without a target or url query value falls to the default case.
                        switch (target != null && url_s != null ? target : "") {
                            case "browser":
                                uri = Uri.parse(url_s);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                break;

                            case "deeplink":
                                uri = Uri.parse(url_s);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                dismiss = true;
                                break;

                            case "browser_close":
                                uri = Uri.parse(url_s);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                dismiss = true;
                                break;

                            default:
                                android.util.Log.d(TAG, "unhandled click_action " + target);
                        }

                        // For example, target=deeplink with a url gives a view intent with
                        // dismiss_on_success true, while target=browser gives the same kind of
                        // intent with false.
                        if (dismiss) {
                            dismiss_on_success = true;
                        }
                    } else if (path.equals("range")) {
                        useListeners("rangeBeacons", webView);
                    } else {
                        android.util.Log.d(TAG, "shouldOverrideUrlLoading() - unhandled path: " + path);
                    }
                }
            } else if (inmUri.getType() == M2mURI.Type.BEACONS) {
                useListeners("rangeBeacons", webView);
            }

            // Only openBrowser and handled clicks set intent; the other commands have already
            // notified listeners directly.
            if (intent != null) {
                android.util.Log.v(TAG, "shouldOverrideUrlLoading() - Putting boolean extra");
                intent.putExtra("dismiss_on_success", dismiss_on_success);

                useListeners("fireIntent", webView, intent);
            }

            return true;

        } else {
            // Covers any URL not matched above, for example mailto:, tel: or intent schemes.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Other schemes load in the WebView, returning false, but if an app can handle them
            // the web app starts unloading and the view intent is fired instead.
            if (M2mURI.willIntentResolve(view.getContext(), intent)) {
                useListeners("beginUnload", webView);
                useListeners("fireIntent", webView, intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Lets other code in this package fire loadFinished without a page finish event.
     */
    void useLoadFinishedListener() {
        useListeners("loadFinished", webView);
    }

    @Override
    public synchronized void onPageFinished(WebView view, String url) {
        // A page that reported an error is not marked finished, so URL interception stays off and
        // the timer is left to expire.
        if (!hasError) {
            this.finished = true;
            // The timestamp is only used in the log line.
            String startTime = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
            String logMsg = "finished loading " + url + " at " + startTime;
            Log.M.d(TAG, "onPageFinished() - " + logMsg);
            M2MWebView.setState(M2MWebView.State.SETUPCOMPLETE);

            cancelTimer();
            useListeners("loadFinished", webView);

            super.onPageFinished(view, url);
        }
    }

    private void cancelTimer() {
        if (timeOutCountDown != null)
            timeOutCountDown.cancel();
    }

    /**
     * Runs for each new navigation, so every page load restarts the state and timeout cycle.
     */
    @Override
    public synchronized void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.finished = false;
        this.hasError = false;
        String startTime = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date());
        String logMsg = "started loading " + url + " at " + startTime;
        Log.M.d(TAG, "onPageStarted() - " + logMsg);

        M2MWebView.setState(M2MWebView.State.INITIALIZING);

        // A new timer is created on every start; the previous one is cancelled first, so only
        // the latest one can be cancelled by onPageFinished.
        cancelTimer();
        startTimer();

        super.onPageStarted(view, url, favicon);
    }

    private void startTimer() {
        // Logs the remaining time about every 4 seconds; reaching 20 seconds without a cancel runs
        // onFinish.
        timeOutCountDown = new CountDownTimer(TIMEOUT_INTERVAL, 4000) {
            @Override
            public void onTick(long millisUntilFinished) {
                android.util.Log.i(TAG, "time spent " + millisUntilFinished);
            }

            @Override
            public void onFinish() {

                // Marks the load as failed by timeout; onPageFinished cancels the timer first if
                // the page finished cleanly.
                M2MWebView.setState(M2MWebView.State.UNDEFINED);
            }
        };
        timeOutCountDown.start();
    }

    /**
     * Callback used before API 23; it sets the same error flag as the newer overload.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Checked by the next onPageFinished for the same load, which then skips finishing.
        hasError = true;
        android.util.Log.e(TAG, "onReceivedError(for pre-M) - Received Error for url  " + failingUrl + " error : code " +
                errorCode + "error message: " + description);

        // Arguments are in the order error then view, so the listener's onError must take M2MError
        // first.
        useListeners("onError", new M2MError(errorCode, description), webView);
    }

    /**
     * API 23 and later deliver errors through this overload with request and error objects.
     */
    @TargetApi(23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        hasError = true;

        android.util.Log.e(TAG, "onReceivedError(for M) - Received Error for url  " + request.getUrl().toString() + " error" +
                " : code " + error.getErrorCode() + "error message: " + error.getDescription());
        // The description is converted to a String so both overloads build M2MError the same way.
        useListeners("onError", new M2MError(error.getErrorCode(), error.getDescription().toString()), webView);
    }
}
