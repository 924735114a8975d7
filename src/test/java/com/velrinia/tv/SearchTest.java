/*
 * Robolectric tests of the TV search screen and the search suggestion provider, run against the
 * stubs. Two tests go through the SearchFragment found in a freshly set-up SearchActivity: one
 * submits a query and opens a result, the other types queries and checks which replies may change
 * the results and that closing the screen stops pending work. The third queries the suggestion
 * provider straight through the content resolver.
 */
package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.leanback.widget.ListRow;

import com.velrinia.tv.model.Film;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The TV search screen, and the search suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchTest {

    @Test
    public void aSearchListsTheMatchesAndAResultOpensItsDetails() {
        TestSupport.startStubs();
        Activity activity = open().get();
        SearchFragment search = fragment(activity);

        // A submit sends the query at once, with no typing delay, and its reply fills the results
        // adapter with a ListRow.
        search.onQueryTextSubmit("harbour");
        assertTrue(TestSupport.idleUntil(() -> search.getResultsAdapter().size() > 0, 10000));
        ListRow row = (ListRow) search.getResultsAdapter().get(0);
        // Only one film matches "harbour".
        assertEquals(1, row.getAdapter().size());
        Film film = (Film) row.getAdapter().get(0);
        assertEquals("The Harbour Light", film.getTitle());

        search.getDefaultItemClickedListener().onItemClicked(null, film, null, row);
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), details.getComponent().getClassName());
        // The film comes back as a serializable extra, so it is matched by id rather than by
        // identity.
        assertEquals(film.getId(), ((Film) details.getSerializableExtra(MovieDetailsFragment.MOVIE)).getId());
    }

    @Test
    public void onlyTheLatestSearchAddsItsRowAndNoneRunsOrLandsAfterTheScreenCloses() {
        TestSupport.startStubs();
        SearchFragment search = fragment(open().get());
        // a pause past the delay sends "harbour"; more typing comes before its reply
        search.onQueryTextChange("harbour");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        search.onQueryTextChange("harbour light");
        // Two shown dialogs, both dismissed, mean both queries were sent and answered.
        assertTrue(TestSupport.idleUntil(() -> ShadowDialog.getShownDialogs().size() == 2
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 10000));
        // A single row shows that the reply to the stale "harbour" query added nothing.
        assertEquals(1, search.getResultsAdapter().size());

        // left within the delay, and left while the reply is on its way
        ActivityController<SearchActivity> early = open();
        fragment(early.get()).onQueryTextChange("tide");
        early.pause().stop().destroy();
        ActivityController<SearchActivity> late = open();
        fragment(late.get()).onQueryTextChange("tide");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        late.pause().stop().destroy();
        // The condition never holds and the result is ignored, so this only lets the main looper
        // run for the full wait; a search sent after the screen closed, or a reply landing on it,
        // would fail here.
        TestSupport.idleUntil(() -> false, 1500);
    }

    private static ActivityController<SearchActivity> open() {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(SearchActivity.class).setup();
    }

    private static SearchFragment fragment(Activity activity) {
        // The screen uses the platform fragment manager, not the support one.
        return (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Test
    public void theSuggestionProviderAnswersTheSearchBox() {
        // the provider the manifest declares for the searchable's suggest authority
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.velrinia.tv/search_suggest_query/do"), null, null, new String[] {"do"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Doe", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }
}
