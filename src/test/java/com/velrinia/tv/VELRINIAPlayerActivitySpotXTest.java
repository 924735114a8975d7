/*
 * Robolectric tests of VELRINIAPlayerActivitySpotX as film 1's details screen starts it.
 * playerIntent builds MoviesActivity for film 1, waits for a shown button with the exact text,
 * clicks it and captures the player intent; fromDetails sets that intent up as a player, and
 * playing waits until its VideoView reports START. For a free account the player starts
 * MySpotXActivity first, which the test runs and finishes by hand before resuming the player;
 * premium accounts play at once. Before each test the stubs start, ApiStub's state is reset, and
 * the ad server hits seen so far are skipped so awaitAdServerHits only matches this test's
 * requests.
 */
package com.velrinia.tv;

import static com.velrinia.tv.SpotxTestSupport.awaitAdServerHits;
import static com.velrinia.tv.SpotxTestSupport.skipEarlierAdServerHits;
import static com.velrinia.tv.SpotxTestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarevio.v3.view.MySpotXActivity;
import com.velrinia.tv.videoplayer.VideoPlayerWithAdPlayback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import stubs.ApiStub;

/** A film opened from its details screen plays, with SpotX ads for users who aren't premium. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VELRINIAPlayerActivitySpotXTest {

    @Before
    public void startServer() throws Exception {
        TestSupport.startStubs();
        ApiStub.reset();
        skipEarlierAdServerHits();
    }

    @Test
    public void aFreeUsersFilmPlaysAfterItsAds() {
        // A free account is what makes the player go to ads before the film.
        TestSupport.logIn("free@velrinia.test", "free-pass");
        // Button labels hold two lines, and find compares the whole text, newline included.
        ActivityController<VELRINIAPlayerActivitySpotX> player = fromDetails("Watch\nWatch in SD");
        assertTrue(TestSupport.idleUntil(() -> shadowOf(player.get()).peekNextStartedActivity() != null, 20000));
        Intent ads = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(MySpotXActivity.class.getName(), ads.getComponent().getClassName());
        // The ad request must carry film 1's title and media id as tokens.
        awaitAdServerHits("vast/2.0/YOUR_SPOTX_CHANNEL_ID?token%5Bvideo_title%5D=The%2520Harbour%2520Light&token%5Bmedia_id%5D=1");

        // the ad screen covers the player, whose film waits
        player.pause();
        ShadowVideoView film = video(player.get());
        assertEquals(ShadowVideoView.PAUSE, film.getCurrentVideoState());
        MySpotXActivity adScreen = Robolectric.buildActivity(MySpotXActivity.class, ads).setup().get();
        video(adScreen);
        // The counter text begins with a space and counts three ads.
        assertTrue(TestSupport.texts(adScreen.getWindow().getDecorView()).contains(" Ad: 1 of 3"));
        // Each completion ends one of the three ads; after the third the ad screen must be
        // finishing.
        for (int ad = 0; ad < 3; ad++) {
            video(adScreen).getOnCompletionListener().onCompletion(null);
        }
        assertTrue(adScreen.isFinishing());
        // Returning to the player must restart the film it paused.
        player.resume();

        assertEquals(ShadowVideoView.START, film.getCurrentVideoState());
        assertTrue(film.getVideoPath(), film.getVideoPath().contains("/media/film.mp4"));

        // the film plays to its end: the player closes, and its polling for the next break stops
        film.getOnCompletionListener().onCompletion(new MediaPlayer());
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        // Each poll for the next ad break writes a CURRENTPOSINSEC log; an unchanged count after
        // three idle seconds shows the polling stopped on destroy.
        int polls = ShadowLog.getLogsForTag("CURRENTPOSINSEC").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(polls, ShadowLog.getLogsForTag("CURRENTPOSINSEC").size());
    }

    @Test
    public void aPremiumUsersFilmPlaysWithoutAdsAndTheTrailerButtonPlaysTheTrailer() {
        TestSupport.logIn("premium@velrinia.test", "premium-pass");
        ShadowVideoView film = playing(fromDetails("Watch\nWatch in HD").get());
        assertTrue(film.getVideoPath(), film.getVideoPath().contains("/media/film.mp4"));
        // Premium play must never show a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // A second details screen is opened for the trailer button, as each player comes from its
        // own click.
        ShadowVideoView trailer = playing(fromDetails("Watch\ntrailer").get());
        assertTrue(trailer.getVideoPath(), trailer.getVideoPath().contains("/media/trailer.mp4"));
    }

    @Test
    public void resumeStartsAtTheSavedPositionAndRightAndLeftSeekByAStep() {
        TestSupport.logIn("premium@velrinia.test", "premium-pass");
        // Stores a saved position of 1500 s for film 1, which is what makes the Resume button
        // appear and start there.
        TestSupport.post("stream/update?id=1&position=1500");
        Activity player = fromDetails("Resume\nWatch in HD").get();
        playing(player);
        VideoPlayerWithAdPlayback film = player.findViewById(R.id.videoPlayerWithAdPlayback);
        // Content time is in milliseconds, so 1500 s reads 1,500,000.
        assertEquals(1500 * 1000, film.getCurrentContentTime());
        // the remote's right key moves on by a scrub step (at least 3 s)
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Here one step moves 3 s, 1,500,000 to 1,503,000, and left returns by the same step.
        assertEquals(1503 * 1000, film.getCurrentContentTime());
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(1500 * 1000, film.getCurrentContentTime());
    }

    @Test
    public void theFilmPlaysAfterAKeyAndABriefLeaveWhileItsStreamLoads() {
        TestSupport.logIn("premium@velrinia.test", "premium-pass");
        ActivityController<VELRINIAPlayerActivitySpotX> player = Robolectric.buildActivity(
                VELRINIAPlayerActivitySpotX.class, playerIntent("Watch\nWatch in HD")).create().start().resume();
        player.get().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // A brief leave and return, state saved, before the film is checked.
        player.pause().saveInstanceState(new Bundle()).stop().restart().resume().visible();
        assertTrue(playing(player.get()).getVideoPath().contains("/media/film.mp4"));
    }

    /** Opens film 1's details as a card does, presses the button, and opens the player it starts. */
    private static ActivityController<VELRINIAPlayerActivitySpotX> fromDetails(String button) {
        return Robolectric.buildActivity(VELRINIAPlayerActivitySpotX.class, playerIntent(button)).setup();
    }

    /** The intent of the player that film 1's details screen starts when the button is pressed. */
    private static Intent playerIntent(String button) {
        Activity details = Robolectric.buildActivity(MoviesActivity.class,
                new Intent().putExtra("id", 1L)).setup().get();
        // A one-slot array lets the lambda store the view it found, since captured locals must be
        // effectively final.
        View[] found = {null};
        assertTrue(button, TestSupport.idleUntil(() -> (found[0] = find(details.getWindow().getDecorView(), button)) != null, 20000));
        found[0].performClick();
        assertTrue(TestSupport.idleUntil(() -> shadowOf(details).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(VELRINIAPlayerActivitySpotX.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The player's film once it plays. */
    private static ShadowVideoView playing(Activity player) {
        // The view is checked first because it may not exist yet while the stream loads, and
        // video() needs it.
        assertTrue(TestSupport.idleUntil(() -> player.findViewById(R.id.videoPlayerWithAdPlayback) != null
                && video(player).getCurrentVideoState() == ShadowVideoView.START, 20000));
        return video(player);
    }

    private static View find(View view, String text) {
        // Only a shown TextView with exactly this text matches, so hidden copies of a label are
        // passed over.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition skips leaves; children are searched depth
        // first, and the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
