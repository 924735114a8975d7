/*
 * Robolectric test of an ad request to the stub ad server and of how its VAST answer is parsed
 * into a VideoAdSession. request builds parameters with wrapperLevels 3 and runs an
 * AdServerRequestRunnable directly on the test thread. It then reads whatever the interface
 * received. The test checks the session's duration, the tracking URLs by event name, and the media
 * file carried in the JSON for the template page.
 */
package com.brameno.ad.sdk.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.AdServerRequestRunnable;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.velrinia.tv.R;
import com.velrinia.tv.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** An ad request to the ad server and its VAST answer parsed. */
@RunWith(RobolectricTestRunner.class)
public class RhythmAdResponseParserTest {
    /** The Rhythm stand-in's address, from the app's setting. */
    private final String server = RuntimeEnvironment.getApplication().getString(R.string.rhythm_config_url).replace("/rhythm/config", "");

    private Object request(String placement) {
        TestSupport.startStubs();
        CompletableFuture<Object> answer = new CompletableFuture<>();
        RhythmAdParameters parameters = new RhythmAdParameters(null);
        parameters.wrapperLevels = 3;
        RhythmAdServerAPI api = new RhythmAdServerAPI(RuntimeEnvironment.getApplication(), parameters);
        api.rhythmAdServerInterface = new RhythmAdServerInterface() {
            public void dataNotLoaded(NoAdReason reason) {
                answer.complete(reason);
            }

            public void videoSessionLoaded(VideoAdSession videoSession) {
                answer.complete(videoSession);
            }
        };
        // run() is called directly rather than on a thread, so the callback has fired by the time
        // it returns.
        new AdServerRequestRunnable(api, server + "/rhythm/vast?placement=" + placement, api.rhythmAdServerInterface).run();
        // getNow(null) gives null if neither callback fired, so a missing answer fails the test at
        // once instead of waiting.
        return answer.getNow(null);
    }

    @Test
    public void vastAnswerGivesTheAdWithItsTrackingAndMediaFile() {
        VideoAdSession session = (VideoAdSession) request("interstitial");
        assertEquals(5000, session.duration);
        AdMedia media = (AdMedia) session.getCurrentMedia();
        // Tracking is looked up by event name (Impression, skip, Error), and each event here holds
        // a single URL.
        assertEquals(List.of(server + "/rhythm/track?event=impression"), media.getTrackingUrls("Impression"));
        assertEquals(List.of(server + "/rhythm/track?event=skip"), media.getTrackingUrls("skip"));
        assertEquals(List.of(server + "/rhythm/track?event=error&code=900"), media.getTrackingUrls("Error"));
        // the whole answer goes to the template page, which plays its media file
        assertTrue(session.vastMediaFileJsonString.contains("rhythm\\/ad.mp4"));
    }
}
