/*
 * Runs one ad request on whatever thread executes it: it asks the API object for a prepared
 * connection, connects, and on HTTP 200 hands the buffered body to processResponse for parsing.
 * Any other status or an I/O failure is logged and reported to the interface as AD_SERVER_ERROR,
 * while other exceptions are only logged and passed to the ad parameters' exception reporter.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AdServerRequestRunnable implements Runnable {
    final RhythmAdServerAPI adServerApi;
    final String validUrl;
    final RhythmAdServerInterface adServerInterface;

    @Override
    public final void run() {
        HttpURLConnection urlConnection  = null;
        try {
            // If the URL is malformed, getUrlConnection calls dataNotLoaded itself and returns
            // null; connect then throws NullPointerException, which the generic catch handles
            // without a second dataNotLoaded.
            urlConnection = (HttpURLConnection)adServerApi.getUrlConnection(validUrl, adServerInterface);
            urlConnection.connect();
            urlConnection.setReadTimeout((int) adServerApi.rhythmAdParameters.adRequestTimeOut);

            int statusCode = urlConnection.getResponseCode();
            if(statusCode == HttpURLConnection.HTTP_OK){
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                adServerApi.processResponse(in);
            }
            else{
                RLog.e("AdServer error: unexpected server status of %d", statusCode);
                adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);
            }
        } catch (IOException e) {
            RLog.e(e, "AdServer error");
            adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR);

        } catch (Exception e) {
            RLog.e(e, "AdServer error");
            // Both links are checked because the parameters object can be null when the API was
            // built with its no-argument constructor.
            if (adServerApi.rhythmAdParameters != null && adServerApi.rhythmAdParameters.mBrameNoAd != null) {
                adServerApi.rhythmAdParameters.mBrameNoAd.reportException(e);
            }
        }  finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch(Exception e) {
                    RLog.e(e, "AdServer error");
                    if (adServerApi.rhythmAdParameters != null && adServerApi.rhythmAdParameters.mBrameNoAd != null) {
                        adServerApi.rhythmAdParameters.mBrameNoAd.reportException(e);
                    }
                }
            }
        }
    }

    public AdServerRequestRunnable(RhythmAdServerAPI api, String url, RhythmAdServerInterface ad) {
        this.adServerApi = api;
        this.validUrl = url;
        this.adServerInterface = ad;
    }
}
