/*
 * Robolectric tests of the ad SDK's server config loading against the local stub servers. load
 * starts the stubs and asks ServerConfigAPI for a config URL. It then blocks on a future that the
 * listener completes with either the filled parameters or a NoAdReason. One test checks that the
 * master config leads to the app config, and that its values land in RhythmAdParameters with
 * macros filled from the app and SDK maps. The other checks that an unanswered config URL is
 * reported as a network error.
 */
package com.brameno.ad.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.velrinia.tv.R;
import com.velrinia.tv.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The master config, then the app config it names, parsed into an ad's settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    /** The Rhythm stand-in's address, from the app's setting. */
    private final String server = RuntimeEnvironment.getApplication().getString(R.string.rhythm_config_url).replace("/rhythm/config", "");

    private Object load(String configUrl, RhythmAdParameters parameters) throws Exception {
        TestSupport.startStubs();
        CompletableFuture<Object> result = new CompletableFuture<>();
        // Whichever callback fires first completes the future; later completions are ignored,
        // because a future completes only once.
        RhythmServerConfigInterface listener = new RhythmServerConfigInterface() {
            public void configError(NoAdReason reason) {
                result.complete(reason);
            }

            public void configLoaded(RhythmAdParameters loaded) {
                result.complete(loaded);
            }
        };
        new ServerConfigAPI(listener, parameters).requestServerConfig(listener, configUrl, false);
        // The 10-second timeout turns a callback that never fires into a TimeoutException instead
        // of a hang.
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void givesThePlacementsAdSettingsWithMacrosReplaced() throws Exception {
        RhythmAdParameters parameters = new RhythmAdParameters(null);
        // placement and the skip delay go in the app map; sdkVersion, screen size and cache buster
        // go in the SDK map, and these values fill the macros in the config's URLs.
        parameters.appHashMap.put("placement", "interstitial");
        parameters.appHashMap.put("skipButtonDelaySeconds", "2");
        parameters.sdkHashMap.put("sdkVersion", "6.3");
        parameters.sdkHashMap.put("screenWidth", "1920");
        parameters.sdkHashMap.put("screenHeight", "1080");
        parameters.sdkHashMap.put("cacheBuster", "7");
        // The loaded parameters equal the object passed in, and the assertions below read that
        // same object, so loading fills it in place.
        assertEquals(parameters, load(RuntimeEnvironment.getApplication().getString(R.string.rhythm_config_url), parameters));

        assertEquals(server + "/rhythm/app-config?placement=interstitial&sdkVersion=6.3", parameters.appConfigUrl);
        assertEquals("interstitial", parameters.adType);
        assertTrue(parameters.isFullscreen());
        assertEquals("appear", parameters.animationDisplay);
        assertEquals(server + "/rhythm/vpaid.html", parameters.vpaidTemplateUrl);
        // The ad URL's macros take the SDK map's values: w=1920, h=1080 and cb=7.
        assertEquals(server + "/rhythm/vast?placement=interstitial&w=1920&h=1080&cb=7",
                parameters.getAdMediationUrls().get(0).url);
        // seconds become milliseconds; the app's value wins over the config's
        assertEquals("3000.0", parameters.getUiHashMap().get("heartbeatTimeoutSeconds"));
        // The app map's 2 seconds becomes 2000.0 ms, while the heartbeat's 3000.0 comes only from
        // the config.
        assertEquals("2000.0", parameters.getUiHashMap().get("skipButtonDelaySeconds"));
        assertEquals(3, parameters.wrapperLevels);
    }

    @Test
    public void noConfigIsANetworkError() throws Exception {
        // A path the stub server does not answer with a config ends in configError with
        // NETWORK_ERROR.
        assertEquals(NoAdReason.NETWORK_ERROR, load(server + "/rhythm/no-config", new RhythmAdParameters(null)));
    }
}
