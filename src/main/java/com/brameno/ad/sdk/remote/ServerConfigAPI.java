package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.parser.ConfigParser;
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

public final class ServerConfigAPI
{
	// this is to check if the config is being retrieved for global or app level
	public boolean isAppLevel = false;

	public RhythmServerConfigInterface rhythmServerConfigInterface;
	public RhythmAdParameters rhythmAdParameters = null;
	private ConfigParser configParser;	
	
    /**
     * Parse the config received as a parameter. This parameter is also stored
     * in rhythmAdParameters as the app level or master config string
     * 
     * @param configString
     *            . The config string.
     */
    public final void parseConfig(final String configString)
    {
        if (isAppLevel)
        {
            rhythmAdParameters.appConfigJsonString = configString;
            configParser.parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString));
        }
        else
        {
        	rhythmAdParameters.masterConfigJsonstring = configString;
            configParser.parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
        }
    }

	/**
	 * The parser is built with this instance, so it can reach isAppLevel and the callback
	 * interface while parsing.
	 */
	public ServerConfigAPI(RhythmServerConfigInterface masterConfigInterface, RhythmAdParameters rhythmAdParameters) {	
		this.rhythmServerConfigInterface = masterConfigInterface;
		this.rhythmAdParameters = rhythmAdParameters;
		this.configParser = new ConfigParser(this,this.rhythmAdParameters);
	}
	
    /**
     * Requests global/app level config from the server and parses it
     * 
     * @param configListener
     *            . The callback interface to notify about config errors.
     * @param configRequestURL
     *            . The config request URL.
     * @param bypassProxy
     *            . A boolean to indicate whether the proxy should be bypassed
     */
	public final void requestServerConfig(final RhythmServerConfigInterface configListener,
            final String configRequestURL, final boolean bypassProxy) {
		// The fetch runs on the JobRunner instance, so the listener callbacks and parseConfig run
		// off the caller's thread.
		JobRunner.instance.submit(new Runnable() {

			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					// The proxy is bypassed only for this request and is restored in the finally
					// block, after the response or the error is handled.
					if (bypassProxy && rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
						ProxySettings.bypassProxy(
								rhythmAdParameters.mBrameNoAd.getContext(),
								rhythmAdParameters.mBrameNoAd);
					}
					
					URL adRequestUrl = new URL(configRequestURL);
					urlConnection = (HttpURLConnection) adRequestUrl.openConnection();
					urlConnection.setRequestProperty("User-Agent",
							Util.userAgent);
					urlConnection.setRequestProperty("cache_control", "no-transform");
					
					int code = urlConnection.getResponseCode();
					urlConnection.connect();
					
					// On success a global fetch blanks the stored app string before parsing, so
					// the global config is applied without leftover app-level data. An app-level
					// fetch leaves the master string untouched.
					if (code == HttpURLConnection.HTTP_OK) {
						final InputStream commonConfigInputStream;
						if (!isAppLevel) {
							rhythmAdParameters.appConfigJsonString = "";															
						}						
						commonConfigInputStream = new BufferedInputStream(
								urlConnection.getInputStream());
						parseConfig(Util.convertStreamToString(commonConfigInputStream));
					} else {
						// On failure an app-level request falls back to the stored master string.
						// A global request reports NETWORK_ERROR once the proxy was bypassed, and
						// otherwise retries once with bypassProxy true. The retry passes true, so
						// it cannot recurse again.
						if (bypassProxy) {
							if (isAppLevel) {
								parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));									
							} else {
								configListener.configError(NoAdReason.NETWORK_ERROR);
							}
						} else {
							if (isAppLevel) {
								parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
							} else {
								new StringBuilder("-----------Failed to retrieve config, try bypass proxy now, isAppLevel: ").append(isAppLevel);
								requestServerConfig(configListener, configRequestURL, true);
							}
						}
					}
				} catch (final IOException e) {
					// no config, no ads
					RLog.e("AdServer error ", e);
					new StringBuilder("AdServer error ").append(configRequestURL).append(" , ").append(isAppLevel);
					if (isAppLevel) {
						parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
					} else {
						configListener.configError(NoAdReason.NETWORK_ERROR);
					}
				} catch (Exception e) {
					RLog.e(e, "AdServer error");
					if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null)
						rhythmAdParameters.mBrameNoAd.reportException(Thread
								.currentThread(), e);
				} finally {
					// The connection is released and a bypassed proxy restored whatever path was
					// taken. A failure while disconnecting is reported the same way as other errors.
					if (urlConnection != null) {
						try {
							urlConnection.disconnect();
						} catch (Exception e) {
							RLog.e(e, "AdServer error");
							if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null)
								rhythmAdParameters.mBrameNoAd.reportException(
										Thread.currentThread(), e);
						}										
					}
					if (bypassProxy && rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
						ProxySettings.restoreProxy(
								rhythmAdParameters.mBrameNoAd.getContext(),
								rhythmAdParameters.mBrameNoAd);
					}
				}
			}
		});
	}	
}
