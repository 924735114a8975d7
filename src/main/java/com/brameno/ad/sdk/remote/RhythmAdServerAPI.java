/*
 * Builds the request parameters for an ad call, opens HTTP connections for ad requests and hands
 * their bodies to a lazily created response parser, and fires event tracking URLs on background
 * jobs. addSDKSettings fills the public sdkSettingsHashmap, which a caller must create first, and
 * caches the advertising ID and opt-out flag in static fields shared by every instance.
 * getUrlConnection is the common entry for ad requests: it applies mediation or default headers
 * through setRequestProperties, and both directLoadUrl and AdServerRequestRunnable then connect
 * and pass the stream to processResponse. Failures are logged, reported through the ad parameters
 * when present, and surfaced as AD_SERVER_ERROR to the caller's interface.
 */
package com.brameno.ad.sdk.remote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.parser.RhythmAdResponseParser;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

/**
 * Requests ads from the ad server, collects the SDK settings sent with them
 * and fires event tracking URLs.
 */
public final class RhythmAdServerAPI {
    private RhythmAdResponseParser rhythmAdResponseParser;
    private Context context;
    private final String GZIP;

    public RhythmAdParameters rhythmAdParameters;
    /**
     * Created and owned by the caller; addSDKSettings only puts keys, so keys from earlier calls
     * remain unless overwritten.
     */
    public HashMap<String, String> sdkSettingsHashmap;
    public RhythmAdServerInterface rhythmAdServerInterface;
    public RhythmLocationManager rhythmLocationTracker;
    /**
     * Read by setRequestProperties; true by default and turned off for good on this instance by
     * directLoadUrl.
     */
    public boolean useHeaders;
    public AdMediation adMediation;
    /**
     * Cached across all instances: the opt-out flag and advertising ID below persist for the
     * process once a lookup succeeds, and are reset to false and empty only when reading the
     * returned info fails.
     */
    private static Boolean isLimitAdTrackingEnabled = Boolean.valueOf(false);
    private static String googlePlayServicesId = "";
    // To sync Event Tracking URL call
    static Object TrackEventLock = new Object();

    /**
     * Leaves context null, so addSDKSettings cannot be used on an instance built this way.
     */
    public RhythmAdServerAPI() {
        this.GZIP = "gzip";
        this.adMediation = null;
        this.useHeaders = true;
        this.rhythmAdParameters = null;
    }

    public RhythmAdServerAPI(Context context, RhythmAdParameters paramRhythmAdParameters) {
        this.GZIP = "gzip";
        this.adMediation = null;
        this.useHeaders = true;
        this.rhythmAdParameters = null;

        this.context = context;
        this.rhythmAdParameters = paramRhythmAdParameters;
    }

    /**
     * Fills sdkSettingsHashmap, which must already be created, with device, app and request
     * values; context must be non-null since the first put reads it unguarded. The advertising ID
     * lookup blocks and AdvertisingIdClient throws IllegalStateException on the main thread, so
     * this has to run off it for googleAdId to appear.
     */
    public final void addSDKSettings() {
        this.sdkSettingsHashmap.put("bundleId", this.context.getPackageName());
        this.sdkSettingsHashmap.put("userAgent", Util.userAgent);
        this.sdkSettingsHashmap.put("networkType", Util.getNetworkType(this.context));
        this.sdkSettingsHashmap.put("cache_control", "no-transform");
        this.sdkSettingsHashmap.put("encoding", "gzip");
        this.sdkSettingsHashmap.put("deviceLanguage", Util.getDeviceLanguage());
        this.sdkSettingsHashmap.put("sdkVersion", "6.3".trim());

        // App name falls back in order: the string at labelRes, then the package manager's label,
        // then the package name; a labelRes of 0 makes getString throw, which the inner catch
        // absorbs.
        String appName = "";
        try {
            ApplicationInfo  applicationInfo = this.context.getApplicationInfo();
            if (applicationInfo != null) {
                try {
                    appName = this.context.getString(applicationInfo.labelRes);
                } catch (Exception ex) {
                    // falls back to the application label below
                }

                if (appName.isEmpty()) {
                    appName = this.context.getPackageManager().getApplicationLabel(applicationInfo).toString();
                }
            }

            if (appName.isEmpty()) appName = this.context.getPackageName();
        } catch (Exception ex) {
            reportException(ex);
        }

        this.sdkSettingsHashmap.put("appName", appName);
        this.sdkSettingsHashmap.put("screenWidth", Util.screenWidth);
        this.sdkSettingsHashmap.put("screenHeight", Util.screenHeight);
        this.sdkSettingsHashmap.put("carrierName", Util.getCarrierName(this.context));
        this.sdkSettingsHashmap.put("platform", "Android");
        // Random integer from 0 to 9,999,999 so each request URL differs; for example
        // Math.random() of 0.12345678 gives 1234567.8, floored to 1234567.
        this.sdkSettingsHashmap.put("cacheBuster", String.valueOf(Math.round(Math.floor(Math.random() * 1.0E7D))));
        this.sdkSettingsHashmap.put("osVersion", String.valueOf(Build.VERSION.RELEASE));
        this.sdkSettingsHashmap.put("deviceModel", Util.getDeviceName());
        this.sdkSettingsHashmap.put("deviceType", Util.getDeviceType(this.context));
        this.sdkSettingsHashmap.put("orientation", Util.getOrientation(this.context));
        this.sdkSettingsHashmap.put("interceptProxy", "true");

        String sdkAdRequestId = "";
        try {
            sdkAdRequestId = UUID.randomUUID().toString();
        } catch (Exception localException) {
            RLog.e("randomUUID ex:", localException);
        }
        this.sdkSettingsHashmap.put("sdkAdRequestId", sdkAdRequestId);

        try {
            // Coordinates are sent only when both are non-zero; a null tracker throws inside the
            // try and simply leaves lat and lon out.
            if (this.rhythmLocationTracker.getLatitude() != 0.0D && this.rhythmLocationTracker.getLongitude() != 0.0D) {
                this.sdkSettingsHashmap.put("lat", String.valueOf(this.rhythmLocationTracker.getLatitude()));
                this.sdkSettingsHashmap.put("lon", String.valueOf(this.rhythmLocationTracker.getLongitude()));
            }
        } catch (Exception ex) {
            // location is optional
        }

        String dtaId = Util.getUdid(this.context);
        this.sdkSettingsHashmap.put("androidId", dtaId);

        // idType starts at 3 and becomes 2 below only when an advertising ID is known.
        this.sdkSettingsHashmap.put("idType", "3");
        addTrackOptOut();
        // trackOptOut is written here from the cached flag and written again at the end, after a
        // lookup may have changed it.
        this.sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));

        // The lookup runs only while the cached ID is unset, so after one success later calls
        // reuse the static values without contacting Play services.
        if (Util.isNull(googlePlayServicesId)) {
            AdvertisingIdClient.Info adInfo = null;
            String idClientErrorMsg = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IllegalStateException e) {
                reportException(e);
                idClientErrorMsg = "AdvertisingIdclient IllegalStateException";
            } catch (GooglePlayServicesRepairableException e) {
                reportException(e);
                idClientErrorMsg = "AdvertisingIdclient GooglePlayServicesRepairableException";
            } catch (IOException e) {
                reportException(e);
                idClientErrorMsg = "AdvertisingIdclient IOException";
            } catch (GooglePlayServicesNotAvailableException e) {
                reportException(e);
                idClientErrorMsg = "AdvertisingIdclient GooglePlayServicesNotAvailableException";
            } catch (Exception e) {
                reportException(e);
                idClientErrorMsg = "AdvertisingIdclient Exception";
            }

            if (idClientErrorMsg != null) {
                RLog.e(idClientErrorMsg);
            }

            // adInfo stays null after any caught exception, leaving the cached values untouched so
            // the next call retries.
            if (adInfo != null) {
                try {
                    googlePlayServicesId = adInfo.getId();
                    isLimitAdTrackingEnabled = Boolean.valueOf(adInfo.isLimitAdTrackingEnabled());
                } catch (Exception ex) {
                    reportException(ex);
                    googlePlayServicesId = "";
                    isLimitAdTrackingEnabled = Boolean.valueOf(false);
                }
            }
        }
        if (!Util.isNull(googlePlayServicesId)) {
            this.sdkSettingsHashmap.put("googleAdId", googlePlayServicesId);
            this.sdkSettingsHashmap.put("idType", "2");
        }
        addTrackOptOut();
    }

    private void addTrackOptOut() {
        sdkSettingsHashmap.put("trackOptOut", String.valueOf(isLimitAdTrackingEnabled));
    }

    /**
     * Fallback header set with only the user agent, used when neither mediation nor the caller
     * supplies headers.
     */
    private static HashMap<String, String> getDefaultHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", Util.userAgent);
        return headers;
    }

    private void reportException(Exception ex) {
        if (this.rhythmAdParameters != null && this.rhythmAdParameters.mBrameNoAd != null) {
            this.rhythmAdParameters.mBrameNoAd.reportException(ex);
        }
    }

    /**
     * Sets headers only when adMediation is present; without it the connection goes out with none
     * set here. With useHeaders false the mediation map is cleared in place, which empties it for
     * every later request too, and the default User-Agent header is used instead.
     */
    private void setRequestProperties(URLConnection urlConnection, String verifiedUrl) throws IOException {
        if (this.adMediation != null) {

            HashMap<String, String> headers = this.adMediation.headers;
            if (!this.useHeaders) {
                headers.clear();
            }

            if (headers != null && !headers.isEmpty()) {
                StringBuilder headersStringBuilder = new StringBuilder();
                headersStringBuilder.append(verifiedUrl);
                headersStringBuilder.append("\n");
                headersStringBuilder.append(headers.toString());
                for (String str : headers.keySet()) {
                    urlConnection.setRequestProperty(str, headers.get(str));
                }
            } else {
                headers = getDefaultHeaders();
                StringBuilder headersStringBuilder = new StringBuilder();
                headersStringBuilder.append(verifiedUrl);
                headersStringBuilder.append("\n");
                headersStringBuilder.append(headers.toString());
                for (String str : headers.keySet()) {
                    urlConnection.setRequestProperty(str, headers.get(str));
                }
            }
        }
    }

    /**
     * Loads an ad URL on the calling thread. Setting useHeaders to false makes
     * setRequestProperties drop mediation headers, and the flag stays false for later requests on
     * this instance. A null URL returns without any callback. The status code is not checked: a
     * non-success response makes getInputStream throw IOException, which becomes AD_SERVER_ERROR.
     */
    public final void directLoadUrl(String validUrl, RhythmAdServerInterface ad) {
        useHeaders = false;
        if (validUrl != null) {
            HttpURLConnection curl = null;
            try {
                try {
                    curl = (HttpURLConnection) getUrlConnection(validUrl, ad);
                    if (curl == null) {
                        // getUrlConnection already reported the failure
                        return;
                    }
                    curl.connect();
                    InputStream in = new BufferedInputStream(curl.getInputStream());
                    processResponse(in);
                } catch (IOException e) {
                    RLog.e(e, "Error loading %s", validUrl);
                    RLog.e(e, "AdServer error");
                    ad.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
                }
            } finally {
                if (curl != null) {
                    curl.disconnect();
                }
            }
        }
    }

    /**
     * Queues a request to a tracking URL on JobRunner and returns at once; results are only
     * logged. Macros in the URL and in each header value are replaced via RhythmConfigHelper, and
     * the replaced header values are written back into the map in use, so a caller's headers map
     * ends up holding them.
     */
    public final void executeTrackingUrl(final String eventName, final String url, final HashMap<String, String> headers, RhythmAdServerInterface ad, final HashMap<String, String> macroMap) {
        if (url != null) {
            Runnable task = new Runnable() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    String verifiedTrackingUrlWithMacros = "";

                    try {
                        synchronized (TrackEventLock) {
                            RhythmConfigHelper rhythmConfigHelper = new RhythmConfigHelper(rhythmAdParameters);
                            verifiedTrackingUrlWithMacros = rhythmConfigHelper.getMacroReplacedInTrackingUrl(url, true, macroMap);
                            URL trackingURL = new URL(verifiedTrackingUrlWithMacros);
                            urlConnection = (HttpURLConnection) trackingURL.openConnection();
                            // Connect timeout is 10000 ms, that is 10 seconds; no read timeout is
                            // set here.
                            urlConnection.setConnectTimeout(10000);

                            HashMap<String, String> mHeaders = headers;
                            // A null or empty map from the caller falls back to a fresh default
                            // map each time.
                            if (headers == null || headers.isEmpty()) {
                                 mHeaders = RhythmAdServerAPI.getDefaultHeaders();
                            }
                            for (String headerKey : mHeaders.keySet()) {
                                String headerValue = mHeaders.get(headerKey);
                                headerValue = rhythmConfigHelper.getMacroReplacedInTrackingUrl(headerValue, false, macroMap);
                                mHeaders.put(headerKey, headerValue);
                                urlConnection.setRequestProperty(headerKey, headerValue);
                            }

                            StringBuilder headersStringBuilder = new StringBuilder();
                            headersStringBuilder.append(verifiedTrackingUrlWithMacros);
                            headersStringBuilder.append("\n");
                            headersStringBuilder.append(mHeaders.toString());
                        }

                        urlConnection.connect();

                        // reading the response code completes the tracking request
                        StringBuilder responseCodeStringBuilder = new StringBuilder();
                        responseCodeStringBuilder.append("Tracking URL Response code");
                        responseCodeStringBuilder.append(urlConnection.getResponseCode());
                        responseCodeStringBuilder.append(" - ");
                        responseCodeStringBuilder.append(verifiedTrackingUrlWithMacros);
                    } catch (IOException e) {
                        RLog.e(e, "Error executeTrackingUrl %s", verifiedTrackingUrlWithMacros);
                    } catch (Exception e) {
                        RLog.e(e, "AdServer error");
                        if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                            rhythmAdParameters.mBrameNoAd.reportException(e);
                        }
                    } finally {
                        if (urlConnection != null) {
                            try {
                                urlConnection.disconnect();
                            } catch(Exception e) {
                                RLog.e(e, "AdServer error");
                                if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                                    rhythmAdParameters.mBrameNoAd.reportException(e);
                                }
                            }
                        }
                    }
                }

            };

            JobRunner.instance.submit(task);
        }
    }

    /**
     * Returns an opened but unconnected connection with headers set. A malformed URL is a
     * MalformedURLException, an IOException, so the caller's interface gets AD_SERVER_ERROR and
     * null is returned; callers must handle null.
     */
    protected final URLConnection getUrlConnection(String url, RhythmAdServerInterface ad) {
        URLConnection urlConnection = null;
        try {
            URL trackingURL = new URL(url);
            urlConnection = trackingURL.openConnection();
            setRequestProperties(urlConnection, url);
        } catch (IOException e) {
            RLog.e(e, "Error loading %s", url);
            RLog.e(e, "AdServer error");
            ad.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
        }
        return urlConnection;
    }

    /**
     * The parser is created on first use, given this API instance, and reused for every later
     * response; an IOException from parse propagates to the caller.
     */
    final void processResponse(InputStream in) throws IOException {
        if (this.rhythmAdResponseParser == null){
            this.rhythmAdResponseParser = new RhythmAdResponseParser(this);
        }
        this.rhythmAdResponseParser.parse(in);
    }

    /**
     * Forwards to the rhythmAdServerInterface field, which must have been set; it is distinct from
     * the interface passed to the request methods.
     */
    public final void dataNotLoaded(NoAdReason reason) {
        this.rhythmAdServerInterface.dataNotLoaded(reason);
    }
}
