/*
 * Drives the launcher activity under Robolectric against the stub servers and checks the browse
 * screen it builds: the row headers and film order, where a film card or the settings card leads,
 * a member's playlist row after a refresh, and the search orb. Before every test, openTheApp
 * starts the stubs and resets the API stub. Each test then calls launch, which builds MainActivity
 * from the launcher intent and polls until the fragment's rows have arrived. The headers and
 * titles helpers read rows back from that fragment's adapter, so they work only after launch has
 * set home.
 */
package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.velrinia.tv.activities.MainActivity;
import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.Genre;
import com.velrinia.tv.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.ApiStub;

/** The start and browsing: the launcher holds the home screen, whose rows come from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HomeTest {
    /**
     * Null until launch runs, so every test that reads the screen must call launch first.
     */
    private Activity activity;
    private MainFragment home;

    /**
     * Resetting before every test means a login or playlist change made by one test does not reach
     * the next one.
     */
    @Before
    public void openTheApp() throws Exception {
        TestSupport.startStubs();
        ApiStub.reset();
    }

    private void launch() {
        // Resolves the intent a device launcher would use, so the assertion below also checks that
        // the manifest marks MainActivity as the launch entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume; window focus is granted so the leanback views can
        // take focus for the D-pad presses in aFilmOpensItsDetailsWithItsGenre.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().windowFocusChanged(true).get();
        // The browse screen is a framework fragment, so it is looked up through getFragmentManager
        // rather than a support manager.
        home = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        assertNotNull(home);
        // The rows load asynchronously, so this polls for up to 15 s; the first test expects
        // PREFERENCES as the last header, which makes its presence the sign that every row is in.
        assertTrue(TestSupport.idleUntil(() -> home.getAdapter() != null && headers().contains("PREFERENCES"), 15000));
    }

    @Test
    public void theHomeScreenShowsTheFeaturedRowThenOneRowPerGenre() {
        launch();
        assertEquals(List.of("Featured", "Drama", "Comedy", "Documentary", "PREFERENCES"), headers());
        // featured films, in the data file's order; a guest sees only films with ads in a genre
        assertEquals(List.of("The Harbour Light", "Northbound", "Low Tide", "The Wrong Wedding", "Makers"), titles(0));
        assertEquals(List.of("The Harbour Light", "Paper Crowns", "Low Tide"), titles(1));
        assertEquals(List.of("The Wrong Wedding", "Goat Island"), titles(2));
    }

    @Test
    public void aFilmOpensItsDetailsWithItsGenre() {
        launch();
        // with the remote: from the Featured header down to Drama, onto its second card, and open it
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER);
        // getNextStartedActivity removes the intent it returns, so the check at the end of this
        // test sees only the click made after it.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Paper Crowns", ((Film) details.getSerializableExtra("Movie")).getTitle());
        // RelatedGenre carries the genre of the row the card was in, here the Drama row's URL.
        assertEquals("drama", ((Genre) details.getSerializableExtra("RelatedGenre")).getUrl());

        // Calls the click listener directly with null presenter and row view holder, skipping key
        // navigation; the Featured row's genre URL differs from its header text.
        ListRow featured = (ListRow) home.getAdapter().get(0);
        home.getOnItemViewClickedListener().onItemClicked(null, featured.getAdapter().get(0), null, featured);
        assertEquals("in-the-spotlight", ((Genre) shadowOf(activity).getNextStartedActivity().getSerializableExtra("RelatedGenre")).getUrl());
    }

    @Test
    public void theSettingsCardSendsGuestsToLogInAndMembersToSettings() {
        launch();
        // The settings card sits in the last row, index size minus one.
        ListRow preferences = (ListRow) home.getAdapter().get(home.getAdapter().size() - 1);
        Object card = preferences.getAdapter().get(0);
        home.getOnItemViewClickedListener().onItemClicked(null, card, null, preferences);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Logging in changes where the same card leads, so the listener reads the login state when
        // clicked, not when the screen was built.
        TestSupport.logIn("free@velrinia.test", "free-pass");
        home.getOnItemViewClickedListener().onItemClicked(null, card, null, preferences);
        assertEquals(SettingsFragmentPrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMembersPlaylistRowAppearsOnReturningHome() {
        // Logging in before launch means the first load already happens as a member.
        TestSupport.logIn("free@velrinia.test", "free-pass");
        launch();
        // Adds film 5 to the member's playlist on the server directly, behind the app's back.
        TestSupport.post("playlist/control?add=true&id=5");
        // Simulates coming back from another screen with RESULT_OK; the test expects this to make
        // the fragment fetch its rows again.
        home.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(TestSupport.idleUntil(() -> headers().contains("Playlist"), 10000));
        // The playlist row is expected right after Featured, at index 1.
        assertEquals("Playlist", headers().get(1));
        assertEquals(List.of("Goat Island"), titles(1));
    }

    @Test
    public void theSearchButtonOpensTheSearchScreen() {
        launch();
        // title_orb is leanback's search orb in the browse title bar.
        activity.findViewById(androidx.leanback.R.id.title_orb).performClick();
        assertEquals(com.velrinia.tv.activities.SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening search leaves the guest state as it was.
        assertTrue(User.isAnonymous());
    }

    /**
     * A null adapter gives an empty list instead of throwing, which lets the polling in launch run
     * before the rows exist; each row is cast to ListRow.
     */
    private List<String> headers() {
        List<String> names = new ArrayList<>();
        ObjectAdapter rows = home.getAdapter();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            names.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        }
        return names;
    }

    /**
     * Casts every item of the row to Film, so it suits the film rows, not the settings row.
     */
    private List<String> titles(int row) {
        List<String> titles = new ArrayList<>();
        ObjectAdapter films = ((ListRow) home.getAdapter().get(row)).getAdapter();
        for (int i = 0; i < films.size(); i++) {
            titles.add(((Film) films.get(i)).getTitle());
        }
        return titles;
    }
}
