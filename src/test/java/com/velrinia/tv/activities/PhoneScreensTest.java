/*
 * Exercises the phone-style activities under Robolectric against the stub servers: search and
 * genre paging, film details actions and playback, the interstitial ad count, login through the
 * authentication screen, and membership cancel, logout and purchase in settings. startServer
 * resets the API stub before each test, and most tests then sign in with the private logIn. That
 * method calls the sign-in endpoint through a bare Retrofit client for the app's API domain, asks
 * the app to refresh its user, and waits for the session manager to hold one. List items are read
 * through title, which scrolls a RecyclerView to a position and waits for its view holder before
 * reading the title text.
 */
package com.velrinia.tv.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.velrinia.tv.R;
import com.velrinia.tv.TestSupport;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.User;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.AdHelper;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.CommonApiHelper;
import com.velrinia.tv.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import stubs.ApiStub;

/** The phone-style screens that the TV home screen's search opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class PhoneScreensTest {
    /**
     * The application context, used for intents, shared preferences and the session manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Resets the API stub so purchases approved or playlists changed in one test do not carry into
     * the next.
     */
    @Before
    public void startServer() throws Exception {
        TestSupport.startStubs();
        ApiStub.reset();
    }

    @Test
    public void searchListsAllTheMatchesPageByPageAndOpensDetails() throws Exception {
        // The activity is built before logIn, as logIn needs an activity to pass to the app's user
        // update.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        logIn(search, "premium@velrinia.test", "premium-pass");
        ((SearchView) search.findViewById(R.id.sv_search)).setQuery("a", true);
        // The results grid; paging appends to this same adapter.
        RecyclerView list = search.findViewById(R.id.rv_featured);
        // 11 films match "a": pages of 4, 4 and 3, each loaded as the grid nears its end
        BooleanSupplier allElevenLoaded = () -> {
            // Scrolling to the last item on every poll keeps the grid at its end, so each next
            // page gets requested.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // Done only when 11 items are loaded and position 10 has settled to a view type other
            // than 2.
            return list.getAdapter().getItemCount() == 11 && list.getAdapter().getItemViewType(10) != 2;
        };
        assertTrue(TestSupport.idleUntil(allElevenLoaded, 10000));
        // once the empty fourth page has ended the paging, a second search pages from its own first page again
        assertTrue(TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("jsonObject").stream()
                .anyMatch(log -> log.msg.contains("\"films\":[]")), 10000));
        ((SearchView) search.findViewById(R.id.sv_search)).setQuery("a", true);
        // The same query submitted again must give the same 11 items, starting from its first page
        // again.
        assertTrue(TestSupport.idleUntil(allElevenLoaded, 10000));
        assertEquals("The Harbour Light", title(list, 0));

        // Tapping the first result opens details with that film as a Parcelable extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(search).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, ((Film) details.getParcelableExtra("film")).getId());
    }

    @Test
    public void detailsRateLikeAndPlaylistReachTheServerAndPlayTheStream() throws Exception {
        // A plain activity only to pass to logIn, since the details screen needs its film before
        // it is built.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        logIn(host, "free@velrinia.test", "free-pass");
        WebServices api = api();
        Film film = new Film();
        // Takes the first film from the search answer for "harbour" and encodes it into the phone
        // Film model.
        film.encode(new JSONObject(api.getMovies(1, "harbour", "android", device()).execute().body().string())
                .getJSONArray("films").getJSONObject(0));
        MovieDetailActivity details = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent(app, MovieDetailActivity.class).putExtra("film", film)).setup().get();
        assertEquals("The Harbour Light", ((TextView) details.findViewById(R.id.title)).getText().toString());
        // The toolbar menu is filled after setup, so this waits up to 1 s before clicking its
        // items.
        assertTrue(TestSupport.idleUntil(() -> ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().size() > 0, 1000));

        // A baseline count; the rating, like and playlist actions each show one toast when their
        // answer arrives, so completion is the count plus three.
        int toasts = ShadowToast.shownToastCount();
        RatingBar rating = details.findViewById(R.id.rb_rate);
        // Calls the listener directly with rating 4 and fromUser true, as a touch on the bar
        // would.
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4, true);
        shadowOf(details).clickMenuItem(R.id.action_favorite);
        shadowOf(details).clickMenuItem(R.id.action_add_to_playlist);
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 3, 10000));
        // Reads back from the server what the three actions stored for film 1 on this device.
        JSONObject state = new JSONObject(api.getUserMovieDetails(1, "android", device()).execute().body().string())
                .getJSONObject("items");
        assertEquals(4, state.getInt("userRating"));
        assertTrue(state.getBoolean("isLiked"));
        assertTrue(state.getBoolean("isInPlayList"));

        // play: the stream the stand-in offers for this connection (the first, 800 kbit/s)
        List<Intent> player = new ArrayList<>();
        // The stream is chosen after the screen loads, so early taps may start the player with an
        // empty URL; this taps again each poll and keeps the newest started intent at index 0
        // until it has one.
        assertTrue(TestSupport.idleUntil(() -> {
            details.findViewById(R.id.iv_play).performClick();
            player.add(0, shadowOf(details).getNextStartedActivity());
            return !player.get(0).getStringExtra("video_url").isEmpty();
        }, 10000));
        assertEquals(PlayerActivityOther.class.getName(), player.get(0).getComponent().getClassName());
        assertEquals("http://localhost:8917/media/film.mp4?bitrate=800", player.get(0).getStringExtra("video_url"));
        Activity playing = Robolectric.buildActivity(PlayerActivityOther.class, player.get(0)).setup().get();
        // The player's content view holds the VideoView as its first child.
        VideoView video = (VideoView) ((ViewGroup) playing.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(player.get(0).getStringExtra("video_url"), shadowOf(video).getVideoURIString());

        // a series lists its episodes; tapping the second plays that episode's stream
        Film series = new Film();
        // Film 7 is a series, which the details screen shows with an episode list.
        series.encode(TestSupport.filmJson(7));
        MovieDetailActivity makers = Robolectric.buildActivity(MovieDetailActivity.class,
                new Intent(app, MovieDetailActivity.class).putExtra("film", series)).setup().get();
        ListView episodes = makers.findViewById(R.id.episodesList);
        // Waits for the episode adapter to exist and hold both episodes.
        assertTrue(TestSupport.idleUntil(() -> episodes.getAdapter() != null && episodes.getCount() == 2, 10000));
        // Clicks the second row, position 1 with id 1, through the list's own click path.
        episodes.performItemClick(episodes.getAdapter().getView(1, null, episodes), 1, 1);
        assertEquals("Playing episode 2", ((TextView) makers.findViewById(R.id.episodePlaying)).getText().toString());
        // The player starts only after the episode's stream has been fetched, so the test waits
        // for the intent.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(makers).peekNextStartedActivity() != null, 10000));
        Intent episode = shadowOf(makers).getNextStartedActivity();
        assertEquals(PlayerActivityOther.class.getName(), episode.getComponent().getClassName());
        assertEquals(720, episode.getIntExtra("streamId", 0)); // the stand-in's stream of film 72, "Makers: Glass"
        assertEquals("http://localhost:8917/media/film.mp4?bitrate=800", episode.getStringExtra("video_url"));
    }

    @Test
    public void aGenreListsItsFilmsPageByPageWithAdSlotsForTheSignedOut() {
        // The genre screen is started with the title and URL extras its caller passes.
        Intent intent = new Intent(app, GenreActivity.class).putExtra("genreTitle", "Drama").putExtra("genreUrl", "drama");
        GenreActivity genre = Robolectric.buildActivity(GenreActivity.class, intent).setup().get();
        // Shares the results grid id with the search screen.
        RecyclerView list = genre.findViewById(R.id.rv_featured);
        // pages of 4 and 1 films, then an empty page (the activity logs each answer) ends the paging
        assertTrue(TestSupport.idleUntil(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return ShadowLog.getLogsForTag("GenreActivity").stream().anyMatch(log -> log.msg.contains("\"films\":[]"));
        }, 10000));
        // After paging ends the adapter holds five items, the four titled films read below and the
        // item at index 4.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(List.of("The Harbour Light", "Paper Crowns", "Northbound", "Low Tide"),
                List.of(title(list, 0), title(list, 1), title(list, 2), title(list, 3)));
        assertEquals(3, list.getAdapter().getItemViewType(4)); // every fifth place is an ad
    }

    /** Keeps the restart's alarm, then stops the login before its System.exit (which ends the JVM). */
    @Implements(AlarmManager.class)
    public static class AlarmBeforeExit extends ShadowAlarmManager {
        /**
         * Static so the test can read the PendingIntent after the shadow's set call; cleared at
         * the start of the test that installs this shadow.
         */
        static PendingIntent restart;

        /**
         * Replaces AlarmManager.set for the test that installs this shadow; the
         * IllegalStateException ends the login code at the alarm, before it can exit.
         */
        @Implementation
        @Override
        protected void set(int type, long triggerAtTime, PendingIntent operation) {
            // Kept before throwing, so the test still learns where the restart would lead.
            restart = operation;
            throw new IllegalStateException("the app would exit here to restart");
        }
    }

    @Test
    @Config(shadows = AlarmBeforeExit.class)
    public void loginThroughAuthenticationStoresTheUserAndSchedulesTheRestart() {
        // Clears any alarm left from an earlier test so the wait below sees only this login's.
        AlarmBeforeExit.restart = null;
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // The sign-in button may appear after setup, so this waits up to 1 s for it.
        assertTrue("no sign-in button within 1 s", TestSupport.idleUntil(() -> auth.findViewById(R.id.btn_sign_in) != null, 1000));
        // A wrong password first: the answer dialog must show the server's rejection message.
        signIn(auth, "free@velrinia.test", "wrong");
        assertTrue(TestSupport.idleUntil(PhoneScreensTest::answered, 10000));
        assertEquals("Wrong email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The correct password goes through, storing the user and reaching the alarm set in
        // AlarmBeforeExit.
        signIn(auth, "free@velrinia.test", "free-pass");
        assertTrue(TestSupport.idleUntil(() -> AlarmBeforeExit.restart != null, 10000));
        // The restart alarm's intent is expected to relaunch MainActivity.
        Intent restart = shadowOf(AlarmBeforeExit.restart).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The session is already stored when the alarm is set, before any exit.
        User user = new UserSessionManager(app).getUserSession();
        assertEquals("free@velrinia.test", user.getEmail());
        assertFalse(user.isPremium());
    }

    @Test
    public void membershipCancelsAndLogsOut() throws Exception {
        // Settings is built signed out; logIn then stores a premium session and this waits up to 1
        // s for the cancel row.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        logIn(settings, "premium@velrinia.test", "premium-pass");
        assertTrue("no cancel-membership row within 1 s", TestSupport.idleUntil(() -> settings.findViewById(R.id.ll_cancel_membership) != null, 1000));

        // Cancelling asks for confirmation, then the server call clears premium in the stored
        // session.
        settings.findViewById(R.id.ll_cancel_membership).performClick();
        confirm();
        assertTrue(TestSupport.idleUntil(() -> !new UserSessionManager(app).getUserSession().isPremium(), 10000));

        // Logout also asks for confirmation; afterwards the screen finishes and the stored session
        // is null.
        settings.findViewById(R.id.ll_logout).performClick();
        confirm();
        assertTrue(TestSupport.idleUntil(settings::isFinishing, 10000));
        assertNull(new UserSessionManager(app).getUserSession());
    }

    @Test
    public void payingIsDeclinedWithoutBillingAndMakesTheUserPremiumWhenPaid() throws Exception {
        // Started with the pay extra, the screen shows the plan chooser that buy waits for.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("pay", "pay")).setup().get();
        logIn(settings, "free@velrinia.test", "free-pass");
        // The API stub does not approve purchases at first, so the first attempt ends in the
        // unknown credit error and the user stays free.
        buy(settings);
        assertTrue(TestSupport.idleUntil(PhoneScreensTest::answered, 10000));
        assertEquals(app.getString(R.string.credit_error_unknown),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new UserSessionManager(app).getUserSession().isPremium());

        // Once the stub approves purchases, onBackPressed leaves the form and buy fills it in
        // again, which now makes the session premium.
        ApiStub.approvePurchases();
        settings.onBackPressed();
        buy(settings);
        assertTrue(TestSupport.idleUntil(() -> new UserSessionManager(app).getUserSession().isPremium(), 10000));
    }

    @Test
    public void interstitialsShowOnTheFirstOpeningAndThenEverySixth() throws Exception {
        // No logIn here: a signed-out user opening a film with ads is what the interstitial
        // counting applies to.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((SearchView) search.findViewById(R.id.sv_search)).setQuery("harbour", true);
        RecyclerView list = search.findViewById(R.id.rv_featured);
        assertTrue(TestSupport.idleUntil(() -> list.getChildCount() > 0, 10000));

        List<String> opened = new ArrayList<>();
        // Eight openings give ad, five details screens, ad, details: the first and seventh
        // openings show the ad.
        for (int i = 0; i < 8; i++) {
            list.getChildAt(0).performClick(); // a film with ads, signed out
            // Short class names are relative to the package, as in ".activities.AdsShow".
            opened.add(shadowOf(search).getNextStartedActivity().getComponent().getShortClassName());
        }
        String ad = ".activities.AdsShow";
        String film = ".activities.MovieDetailActivity";
        assertEquals(List.of(ad, film, film, film, film, film, ad, film), opened);

        // the loading screen shows the ad after 3 s; when it closes the film's details open
        AdsShow loading = Robolectric.buildActivity(AdsShow.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(loading.isFinishing());
        assertTrue(TestSupport.idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null, 1000));
        assertEquals(film, shadowOf(search).getNextStartedActivity().getComponent().getShortClassName());

        // after a restart (no ad kept in memory) with the count at six, the next opening shows an ad
        app.getSharedPreferences("AdPref", 0).edit().putInt("interstitial", 6).commit();
        // Clearing the static kept ad through reflection makes the next opening behave as in a
        // fresh process.
        Field kept = AdHelper.class.getDeclaredField("mInterstitialAd");
        kept.setAccessible(true);
        kept.set(null, null);
        list.getChildAt(0).performClick();
        assertEquals(ad, shadowOf(search).getNextStartedActivity().getComponent().getShortClassName());
    }

    /** Links this device to the user on the stand-in and stores the session, as a login does. */
    private void logIn(Activity activity, String email, String password) throws Exception {
        // Synchronous call on the test thread; its answer is ignored, and the check that the login
        // worked is the stored session below.
        api().signIn(email, password, "android", device()).execute();
        // Asks the app to fetch and store the user for this device, with an empty first argument
        // and no callback.
        CommonApiHelper.updateUser("", activity, null);
        assertTrue(TestSupport.idleUntil(() -> new UserSessionManager(app).getUserSession() != null, 10000));
    }

    private WebServices api() {
        // No converter is added, so calls return raw ResponseBody objects, read with
        // body().string() in the tests.
        return new Retrofit.Builder().baseUrl(AppConstants.getApiDomain(app)).build().create(WebServices.class);
    }

    private String device() {
        // The same device id the app sends, so the server links the signed-in user to this device.
        return Utils.getUniqueDeviceId(app);
    }

    private static String title(RecyclerView list, int position) {
        // Scrolls and waits up to 1 s for the holder; if it is not bound by then the assertion
        // fails instead of a null being dereferenced.
        list.scrollToPosition(position);
        assertTrue(TestSupport.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 1000));
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title)).getText().toString();
    }

    private static void signIn(Activity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.et_email)).setText(email);
        ((EditText) auth.findViewById(R.id.et_password)).setText(password);
        // Fields are filled first because the button reads them when clicked.
        auth.findViewById(R.id.btn_sign_in).performClick();
    }

    /** A dialog with the server's answer is up (not a progress dialog). */
    private static boolean answered() {
        // ProgressDialog extends AlertDialog, so the newest dialog may be the loading spinner;
        // excluding it waits for the answer itself.
        return ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    private static void confirm() {
        // Throws if no dialog was shown yet; callers click first, then confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The premium plan, then a card (the month spinner starts at its placeholder). */
    private static void buy(SettingsActivity settings) {
        // Each step waits up to 1 s for the next view, as the plan button and the purchase form
        // appear after earlier actions.
        assertTrue("no choose-plan button within 1 s", TestSupport.idleUntil(() -> settings.findViewById(R.id.btn_choose_plan) != null, 1000));
        settings.findViewById(R.id.btn_choose_plan).performClick();
        assertTrue("no purchase form within 1 s", TestSupport.idleUntil(() -> settings.findViewById(R.id.purchaseName) != null, 1000));
        ((EditText) settings.findViewById(R.id.purchaseName)).setText("Fran Free");
        ((EditText) settings.findViewById(R.id.purchaseZip)).setText("12345");
        ((EditText) settings.findViewById(R.id.purchaseCard)).setText("4111111111111111");
        ((EditText) settings.findViewById(R.id.purchaseCCS)).setText("123");
        ((Spinner) settings.findViewById(R.id.purchaseMonth)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.purchaseYear)).setSelection(12);
        // Submits the filled form; the server's answer arrives asynchronously, so callers poll
        // afterwards.
        settings.findViewById(R.id.purchaseBtnStartMembership).performClick();
    }
}
