/*
 * Builds and runs one VAST search GET for a channel. The URL starts from a base address that
 * settings can override, with the channel id appended as a path segment. App, device and
 * advertising fields are then written into the supplied params object, and every entry is encoded
 * as a query parameter. A response is accepted only with status 200 and an XML content type, in
 * which case the raw stream is returned. Any other response returns null.
 */
package com.brarevio.internal.ads;

import android.net.Uri;

import com.brarevio.internal.AdvertisingInfo;
import com.brarevio.internal.core.NetworkRequest;
import com.brarevio.internal.core.SPXContext;
import com.brarevio.internal.util.Encrypt;
import com.brarevio.internal.util.SPXLog;
import com.brarevio.internal.util.info.AppInfo;
import com.brarevio.internal.util.info.DeviceInfo;
import com.brarevio.v3.SpotXAd;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotMarketRequest extends NetworkRequest<InputStream>
{
    private static final String TAG = SpotMarketRequest.class.getSimpleName();

    @SuppressWarnings("unused")
    private final SpotXAd.Friend friend = SpotXAd.friend(this);

    private final JSONObject _params;
    private final String _channelID;

    public SpotMarketRequest(SPXContext ctx, String channelID, JSONObject params)
    {
        super(ctx);
        _channelID = channelID;
        _params = params;
    }

    @Override
    protected void onPrepare()
    {
    }

    @Override
    protected String onCreateURL()
    {
        // The base search URL can be overridden by a settings key, and the built-in address is
        // used only when that key is absent.
        Uri.Builder url = Uri.parse(_ctx.getSettings().getString(
                "spot_market_request.vast_search_url", "https://search.adserver.example/vast/2.0/")).buildUpon();
        url.appendPath(_channelID);

        // Must run before the key loop below so the info fields are part of the query string.
        addInfoParams();

        // JSON arrays are sent as repeated "key[]" parameters
        Iterator<String> itr = _params.keys();
        while (itr.hasNext())
        {
            String key = itr.next();
            JSONArray array = _params.optJSONArray(key);
            if (array != null)
            {
                // Array values become repeated bracketed keys, so {"cat":["a","b"]} is sent as
                // cat[]=a&cat[]=b.
                for (int i = 0; i < array.length(); ++i)
                {
                    url.appendQueryParameter(key + "[]", array.optString(i, ""));
                }
            } else
            {
                // Non-array values are sent through optString, so numbers and booleans go out as
                // their string forms.
                url.appendQueryParameter(key, _params.optString(key, ""));
            }
        }

        return url.toString();
    }

    @Override
    protected void onRequest(HttpURLConnection connection) throws IOException
    {
        // Disables caching so each search hits the server instead of reusing an earlier ad
        // response.
        connection.setUseCaches(false);
    }

    @Override
    protected InputStream onResponse(HttpURLConnection connection) throws IOException
    {
        // Any status other than 200 yields null rather than an exception, leaving the caller to
        // treat it as no ad.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            SPXLog.d(TAG, "Invalid response code: "+connection.getResponseCode());
            return null;
        }

        String contentType = connection.getContentType() == null ? "" :
            connection.getContentType().toLowerCase(Locale.US).split(";", 2)[0];
        switch (contentType) {
            case "text/xml":
            case "application/xml":
                break;

            default:
                SPXLog.d(TAG, "Unsupported Content-Type: "+contentType);
                return null;
        }

        // The open stream is handed back to the caller, which must read and close it.
        return connection.getInputStream();
    }

    private void addInfoParams()
    {

        AppInfo appInfo = new AppInfo(_ctx);
        DeviceInfo deviceInfo = new DeviceInfo(_ctx);

        // The stored id is used twice: raw in device[ifa] and, combined with the app uid, in
        // app[uid].
        AdvertisingInfo.Info advertisingInfo = _ctx.getAdvertisingInfo();

        try {
            // SDK version and name
            _params.put("app[ext][spotxsdk][ver]", "3.1.1");
            _params.put("app[ext][spotxsdk][name]", "spotx-sdk-android");

            // App parameters
            _params.put("app[name]", appInfo.getAppName());
            _params.put("app[version]", appInfo.getAppVersionName());
            _params.put("app[bundle]", appInfo.getPkgName());

            // Hashed user id
            _params.put("app[uid]", Encrypt.sha1(advertisingInfo.id + appInfo.getUid()));
            _params.put("device[connectiontype]", Integer.toString(deviceInfo.getConnectionType()));
            _params.put("device[osv]", deviceInfo.getDeviceOsVersion());
            _params.put("device[make]", deviceInfo.getDeviceMake());
            _params.put("device[model]", deviceInfo.getDeviceModel());
            _params.put("device[geo][country]", deviceInfo.getCountryCode());
            _params.put("device[ifa]", advertisingInfo.id);
            _params.put("device[lang]", deviceInfo.getLanguageCode());
            _params.put("device[ua]", System.getProperty("http.agent"));

            // Optional parameters
            String carrierId = deviceInfo.getCarrierId();
            if (carrierId != null) {
                _params.put("device[carrier]", carrierId);
            }

            // if we have any geolocation info (lat/lon). device[geo][type]=1 means it's from client side gps.
            double latitude = deviceInfo.getLatitude();
            // A position of exactly 0,0 is treated as no location, so the geo fields are sent only
            // when either coordinate is non-zero.
            double longitude = deviceInfo.getLongitude();
            if (latitude != 0 || longitude != 0)
            {
                _params.put("device[geo][lat]", latitude);
                _params.put("device[geo][lon]", longitude);
                _params.put("device[geo][type]", "1");
            }

            // use the device size for player_width and player_height if they are not set
            if (!_params.has("player_width"))
                _params.put("player_width", deviceInfo.getDeviceWidth());
            // Player size values already in params are kept, and device dimensions fill only the
            // missing ones. Because the constructor keeps the caller's JSONObject, everything
            // written here remains in that object for later requests built from it.
            if (!_params.has("player_height"))
                _params.put("player_height", deviceInfo.getDeviceHeight());

            // Sent as the string "1" or "0". With the UUID fallback this is always "0".
            _params.put("device[lmt]", advertisingInfo.isLimitAdTrackingEnabled ? "1" : "0");
        } catch (JSONException e) {
            // A JSONException stops filling the remaining fields, but the request still goes out
            // with whatever keys were already set.
            SPXLog.w(TAG, e.getMessage());
        }
    }
}
