/*
 * Defines action names and query-parameter keys for analytics events, plus a network request that
 * turns an action and optional custom dimensions into a single tracking URL. Request.onCreateURL
 * starts from a base URL read from settings. It appends fixed site fields, the advertising ID, the
 * time of day, the language, an optional location, device and app details, and then the caller's
 * dimensions. Caching is switched off on the connection and the response body is not read.
 */
package com.brarevio.internal.util;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.brarevio.internal.AdvertisingInfo;
import com.brarevio.internal.core.NetworkRequest;
import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.info.AppInfo;
import com.brarevio.internal.util.info.DeviceInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    public static final String ACTION_LAUNCH = "launch";
    public static final String ACTION_SPOTMARKET = "spotmarket";
    public static final String ACTION_AD = "ad";



    /**
     * Keys for callers' custom-dimension maps. Their numbers (9, 10, 12 to 14) differ from the
     * ones onCreateURL fills itself (1, 2, 4 to 8, 11), so they add parameters rather than repeat
     * them.
     */
    public static final String ERROR_MSG = "dimension9";
    public static final String ERROR_SRC = "dimension10";
    public static final String VPI = "dimension12";
    public static final String SPOTMARKET_ADS_COUNT = "dimension13";
    public static final String SPOTMARKET_REQUEST_TIME = "dimension14";

    public static final String ACTION_ERROR = "error";

    public static void track(final SPXContext ctx, final String action, @Nullable final Map<String, String> customDimensions) {

    }

    private static class Request extends NetworkRequest {
        /**
         * These initializers run after the super(ctx) call in the constructor, so they read the
         * inherited _ctx only after that call has returned.
         */
        final AppInfo _appInfo = new AppInfo(_ctx);
        final DeviceInfo _deviceInfo = new DeviceInfo(_ctx);
        final private Map<String, String> _customDimensions;
        final private String _actionName;

        public Request(SPXContext ctx, String actionName, Map<String, String> customDimensions) {
            super(ctx);
            _actionName = actionName;
            _customDimensions = customDimensions;
        }

        @Override
        protected void onPrepare() {

        }

        @Override
        protected void onRequest(HttpURLConnection conn) throws java.io.IOException {
            // Keeps the HTTP cache from answering a repeated tracking URL.
            conn.setUseCaches(false);
        }

        @Override
        protected String onCreateURL() {
            String urlFormat = _ctx.getSettings().getString("analytics.base_url", "http://t.adsdk.example/piwik.php");
            AdvertisingInfo.Info adInfo = _ctx.getAdvertisingInfo();

            Uri.Builder ub = Uri.parse(urlFormat).buildUpon();
            // rand gets a new value from 0 to 99999 each time a URL is built.
            Random r = new Random();
            Calendar calendar = Calendar.getInstance();
            double lat = _deviceInfo.getLatitude();
            double lng = _deviceInfo.getLongitude();

            ub.appendQueryParameter("idsite", "1");
            ub.appendQueryParameter("rec", "1");
            ub.appendQueryParameter("url", "http://adsdk.example/android_sdk");
            ub.appendQueryParameter("apiv", "1");
            ub.appendQueryParameter("action_name", _actionName);
            ub.appendQueryParameter("_id", adInfo.id);
            ub.appendQueryParameter("rand", String.valueOf(r.nextInt(100000)));
            // Calendar.HOUR is the 12-hour field, so 3 AM and 3 PM both send h=3; minutes and
            // seconds come from the same Calendar snapshot.
            ub.appendQueryParameter("h", String.valueOf(calendar.get(Calendar.HOUR)));
            ub.appendQueryParameter("m", String.valueOf(calendar.get(Calendar.MINUTE)));
            ub.appendQueryParameter("s", String.valueOf(calendar.get(Calendar.SECOND)));
            ub.appendQueryParameter("lang", _deviceInfo.getLanguageCode());
            // A location of exactly 0,0 is treated as unknown and left out; if either coordinate
            // is non-zero, both are sent.
            if(0 != lat || 0 != lng) {
                ub.appendQueryParameter("lat", String.valueOf(lat));
                ub.appendQueryParameter("long", String.valueOf(lng));
            }

            ub.appendQueryParameter("dimension1", _deviceInfo.getDeviceOsVersion());
            ub.appendQueryParameter("dimension2", "3.1.1");
            ub.appendQueryParameter("dimension4", _deviceInfo.getDeviceMake() + " " + _deviceInfo.getDeviceModel());
            ub.appendQueryParameter("dimension5", _appInfo.getAppName());
            ub.appendQueryParameter("dimension6", _appInfo.getPkgName());
            ub.appendQueryParameter("dimension7", _appInfo.getAppVersionName());
            ub.appendQueryParameter("dimension8", _deviceInfo.getDeviceOs());
            ub.appendQueryParameter("dimension11", String.valueOf(_deviceInfo.getConnectionType()));

            // Custom dimensions
            if (_customDimensions != null) {
                // Entries with a null or empty value are skipped. Because appendQueryParameter
                // always appends, a key equal to a fixed parameter name adds a second parameter of
                // that name instead of replacing the first.
                for (Map.Entry<String, String> d : _customDimensions.entrySet()) {
                    if (d.getValue() != null && !d.getValue().toString().isEmpty()) {
                        ub.appendQueryParameter(d.getKey().toString(), d.getValue().toString());
                    }
                }
            }

            return ub.toString();
        }

        @Override
        protected Object onResponse(HttpURLConnection conn) throws IOException  {
            // Nothing from the response is passed on to the caller.
            return null;
        }
    }
}
