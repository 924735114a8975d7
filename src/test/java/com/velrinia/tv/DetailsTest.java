/*
 * Tests the film details screen inside MoviesActivity: an overview row with the film and its
 * buttons, a second row of related films or a series' episodes, and the players and screens the
 * buttons start. open builds the launch intent from a Film decoded from TestSupport.filmJson and a
 * Genre whose URL names the related row. show then waits until MovieDetailsFragment has an
 * adapter, because the data loads asynchronously. Buttons are pressed by calling the overview
 * presenter's action listener directly, and the results are read from the started activities, the
 * button labels and the playlist ApiStub records.
 */
package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.DetailsOverviewRowPresenter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PresenterSelector;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.Genre;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.ApiStub;

/** A film's details, its buttons, episodes and related films. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class DetailsTest {
    private Activity activity;
    private MovieDetailsFragment details;

    @Before
    public void startServer() throws Exception {
        TestSupport.startStubs();
        // Restores the server's state, including saved positions and playlists, before every test.
        ApiStub.reset();
    }

    /** Opens details as the home screen does: the film and its row's genre. */
    private void open(int filmId, String genre) throws Exception {
        Intent intent = new Intent();
        intent.putExtra(MovieDetailsFragment.MOVIE, film(filmId));
        Genre related = new Genre();
        related.setUrl(genre);
        intent.putExtra(MovieDetailsFragment.RELATED_GENRE, related);
        show(intent);
    }

    private void show(Intent intent) {
        // windowFocusChanged(true) gives the window focus, so findFocus and D-pad presses work as
        // on a device.
        activity = Robolectric.buildActivity(MoviesActivity.class, intent).setup().windowFocusChanged(true).get();
        details = (MovieDetailsFragment) activity.getFragmentManager().findFragmentById(R.id.details_fragment);
        // The adapter stays null until the film data has loaded.
        assertTrue(TestSupport.idleUntil(() -> details.getAdapter() != null, 15000));
    }

    @Test
    public void aGuestSeesTheFilmWithAdsTheRelatedFilmsAndPremiumButtons() throws Exception {
        open(1, "drama");
        assertEquals("The Harbour Light", ((Film) overview().getItem()).getTitle());
        // A guest sees two "Watch" buttons and "Add to"; the second button leads to the premium
        // offer.
        assertEquals(List.of("Watch", "Watch", "Add to"), labels());
        // the film itself is left out of its genre's row
        ListRow related = (ListRow) details.getAdapter().get(1);
        assertEquals("Related films", related.getHeaderItem().getName());
        // The film itself is left out of its genre's row, so four films remain.
        assertEquals(4, related.getAdapter().size());

        click(overview().getActions().get(1));
        assertEquals(GoPremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchOpensThePlayerWithTheStreamAndAdsForAGuest() throws Exception {
        open(1, "drama");
        click(overview().getActions().get(0));
        // The player is started for a result, so it is read with the ForResult peek and get calls.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000));
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VELRINIAPlayerActivitySpotX.class.getName(), player.getComponent().getClassName());
        assertEquals(0, player.getIntExtra("type", -1));
        assertTrue(player.getBooleanExtra("show_ads", false));
        // The stream info extra is JSON stored under a key taken from a string resource; film 1's
        // stream is 10.
        assertEquals(10, new JSONObject(player.getStringExtra(activity.getString(R.string.stream_info))).getInt("streamId"));
    }

    @Test
    public void aPremiumMemberGetsTheTrailerAndResumeAndKeepsAPlaylist() throws Exception {
        TestSupport.logIn("premium@velrinia.test", "premium-pass");
        // Saving position 600 before opening makes the first two buttons "Resume" and "Start
        // again".
        TestSupport.post("stream/update?id=3&position=600");
        open(3, "drama");
        assertEquals(List.of("Resume", "Start again", "Add to", "Watch"), labels());

        click(overview().getActions().get(2));
        // Waits both for the server's playlist to hold film 3 and for the button to be relabelled
        // "Remove from".
        assertTrue(TestSupport.idleUntil(() -> ApiStub.playlist("premium@velrinia.test").equals(Set.of(3))
                && labels().contains("Remove from"), 10000));

        click(overview().getActions().get(3));
        assertTrue(TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000));
        Intent trailer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, trailer.getIntExtra("type", -1));
        // The trailer is played with type 2 and without ads for a premium member.
        assertTrue(!trailer.getBooleanExtra("show_ads", true));

        click(overview().getActions().get(0));
        assertTrue(TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000));
        JSONObject resume = new JSONObject(shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(activity.getString(R.string.stream_info)));
        // Resuming passes the saved position of 600 to the player.
        assertEquals(600, resume.getInt("position"));
    }

    @Test
    public void aSeriesListsItsEpisodes() throws Exception {
        open(7, "documentary");
        ListRow episodes = (ListRow) details.getAdapter().get(1);
        assertEquals("Episodes", episodes.getHeaderItem().getName());
        assertEquals("Makers: Wood", ((Film) episodes.getAdapter().get(0)).getTitle());
        assertEquals(2, episodes.getAdapter().size());
        // the remote moves down from the buttons onto the first episode
        TestSupport.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        // Episode card titles are prefixed with their number, so the focused card shows "1 -
        // Makers: Wood".
        assertEquals("1 - Makers: Wood", ((ImageCardView) activity.getWindow().getDecorView().findFocus()).getTitleText());
    }

    @Test
    public void aRecommendationOpensDetailsByTheFilmsId() {
        // A recommendation passes only a long "id" extra, so the film is fetched by its id.
        show(new Intent().putExtra("id", 8L));
        assertEquals("Low Tide", ((Film) overview().getItem()).getTitle());
    }

    @Test
    public void anUnknownFilmShowsTheErrorWithRetryAndCancel() {
        // The server knows no film with id 999, so the error dialog appears; its negative button
        // cancels and finishes the activity.
        activity = Robolectric.buildActivity(MoviesActivity.class, new Intent().putExtra("id", 999L)).setup().get();
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.genre_server_error), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestSupport.idleUntil(activity::isFinishing, 2000));
    }

    private static Film film(int id) {
        // encode fills a new Film from the film's JSON and returns it.
        return new Film().encode(TestSupport.filmJson(id));
    }

    private DetailsOverviewRow overview() {
        // Row 0 is always the overview row; row 1 holds the related films or the episodes.
        return (DetailsOverviewRow) details.getAdapter().get(0);
    }

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Action action : overview().getActions()) {
            labels.add(action.getLabel1().toString());
        }
        return labels;
    }

    private void click(Action action) {
        ObjectAdapter adapter = details.getAdapter();
        // The overview row's presenter holds the action listener, so calling it directly presses a
        // button without moving focus or sending keys.
        PresenterSelector selector = adapter.getPresenterSelector();
        ((DetailsOverviewRowPresenter) selector.getPresenter(overview())).getOnActionClickedListener().onActionClicked(action);
    }
}
