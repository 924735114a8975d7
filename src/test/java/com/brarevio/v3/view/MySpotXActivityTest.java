/*
 * Robolectric tests of the ad SDK's ad groups, loaded from the stub ad server and shown through
 * MyInterstitialPresentationController, plus a parse of a two-ad VAST answer. setUp starts the
 * stubs, skips earlier ad-server hits, builds a plain player activity and initializes the SDK with
 * it. show registers an observer that records events in the shared list, starts the presentation
 * and opens the MySpotXActivity it launched. The tests fire the video's completion or error
 * listener by hand to step playback. They then assert the event order and that the activity
 * finishes, and wait for the tracking hits on the server.
 */
package com.brarevio.v3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.velrinia.tv.SpotxTestSupport.awaitAdServerHits;
import static com.velrinia.tv.SpotxTestSupport.skipEarlierAdServerHits;
import static com.velrinia.tv.SpotxTestSupport.video;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;

import com.brarevio.internal.vast.Ad;
import com.brarevio.internal.vast.Vast;
import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAd;
import com.brarevio.v3.SpotXAdGroup;
import com.velrinia.tv.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** SpotX ads from the stand-in ad server, shown in the interstitial as the player shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MySpotXActivityTest {
    /**
     * The friend exposes each SpotXAd's parsed VAST ad, which the tests use for ids and media
     * files.
     */
    private final SpotXAd.Friend friend = SpotXAd.friend(this);
    private final List<String> events = new ArrayList<>();
    private Activity player;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubs();
        // Run so that the later awaitAdServerHits calls concern this test's hits.
        skipEarlierAdServerHits();
        player = Robolectric.buildActivity(Activity.class).setup().get();
        SpotX.initialize(player);
    }

    @Test
    public void playsTheGroupToItsEndAndTellsTheObservers() throws Exception {
        // The 20-second bound fails the test if the ad server never answers.
        SpotXAdGroup group = SpotX.newAdBuilder("channel").loadWithCount(2).get(20, TimeUnit.SECONDS);
        assertEquals(2, group.ads.size());
        assertEquals(5.0, group.ads.get(1).duration, 0);
        MySpotXActivity activity = show(group);
        // One completion per ad: the first moves to the second ad and the second ends the group,
        // which gives the start and complete pairs asserted below.
        for (int i = 0; i < group.ads.size(); i++) {
            video(activity).getOnCompletionListener().onCompletion(null);
        }
        assertEquals(Arrays.asList("groupStart", "start", "complete", "start", "complete", "groupComplete"), events);
        assertTrue(activity.isFinishing());
        String id = id(group, 1);
        // Only the second ad's tracking is awaited, and its id comes from the parsed VAST ad.
        awaitAdServerHits("track/impression?ad=" + id, "track/start?ad=" + id, "track/complete?ad=" + id);
    }

    @Test
    public void followsAWrapper() throws Exception {
        SpotXAdGroup group = SpotX.newAdBuilder("wrapper").loadWithCount(1).get(20, TimeUnit.SECONDS);
        Ad ad = friend.getVastAd(group.ads.get(0));
        // The ad that the wrapper leads to is the one whose mp4 media file is kept.
        assertTrue(ad.getCreative().mediaFiles.get("video/mp4").url.endsWith("/spotx/media/ad.mp4"));
        video(show(group)).getOnCompletionListener().onCompletion(null);
        // the wrapper's own tracking is sent with the wrapped ad's
        awaitAdServerHits("track/wrapper-impression?", "track/impression?ad=" + ad.id, "track/wrapper-complete?");
    }

    @Test
    public void anErrorAnswerEndsInOnError() throws Exception {
        SpotXAdGroup group = SpotX.newAdBuilder("error").loadWithCount(1).get(20, TimeUnit.SECONDS);
        MySpotXActivity activity = show(group);
        // the media player's answer to the missing media file
        video(activity).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The failed ad reports error in place of complete, and the group still reports
        // groupComplete.
        assertEquals(Arrays.asList("groupStart", "start", "error", "groupComplete"), events);
        assertTrue(activity.isFinishing());
        awaitAdServerHits("track/error?ad=" + id(group, 0) + "&code=400");
    }

    @Test
    public void eachAdOfAnAnswerWithTwoKeepsItsOwnCreativesAndTracking() throws Exception {
        // Parsed with no server: one answer holding two inline ads whose durations 00:00:10 and
        // 00:00:05 give 10.0 and 5.0 seconds.
        List<Ad> ads = new ArrayList<>(Vast.parse("<VAST version=\"2.0\">" + inline("first", "00:00:10")
                + inline("second", "00:00:05") + "</VAST>").ads);
        assertEquals(10.0, ads.get(0).duration, 0);
        assertEquals(5.0, ads.get(1).duration, 0);
        assertEquals("second", ads.get(1).title);
        // Each ad keeps only its own impression, so the second ad's set holds just its URL.
        assertEquals(Set.of("http://localhost/track/second"), new HashSet<>(ads.get(1).impressions));
    }

    private static String inline(String id, String duration) {
        // Builds a minimal inline ad whose id, title and impression URL all come from id.
        return "<Ad id=\"" + id + "\"><InLine><AdTitle>" + id + "</AdTitle><Impression>http://localhost/track/" + id
                + "</Impression><Creatives><Creative><Linear><Duration>" + duration + "</Duration></Linear></Creative>"
                + "</Creatives></InLine></Ad>";
    }

    /** Shows the group as the player screen does and opens the ad activity it starts. */
    private MySpotXActivity show(SpotXAdGroup group) {
        // onTimeUpdate records nothing, so the list depends only on ad transitions and not on
        // playback timing.
        group.registerObserver(new SpotXAdGroup.Observer() {
            public void onGroupStart() { events.add("groupStart"); }
            public void onStart(SpotXAd ad) { events.add("start"); }
            public void onTimeUpdate(SpotXAd ad, int time) { }
            public void onClick(SpotXAd ad) { events.add("click"); }
            public void onComplete(SpotXAd ad) { events.add("complete"); }
            public void onSkip(SpotXAd ad) { events.add("skip"); }
            public void onError(SpotXAd ad, Error error) { events.add("error"); }
            public void onGroupComplete() { events.add("groupComplete"); }
        });
        MyInterstitialPresentationController.show(player, group, null);
        // The presentation starts the ad activity from the player, so the intent is taken from the
        // player's recorded starts and opened by hand.
        return Robolectric.buildActivity(MySpotXActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
    }

    private String id(SpotXAdGroup group, int index) {
        // The id is the parsed VAST ad's id, which the tracking URLs carry as ad=.
        return friend.getVastAd(group.ads.get(index)).id;
    }
}
