package com.velrinia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.leanback.widget.ListRow;

import com.velrinia.tv.model.Film;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The TV search screen, and the search suggestions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchTest {

    @Test
    public void aSearchListsTheMatchesAndAResultOpensItsDetails() {
        // Start the stubs first: setup() runs the activity's whole start-up, and anything it
        // requests then needs them.
        TestSupport.startStubs();
        Activity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchFragment search = (SearchFragment) activity.getFragmentManager().findFragmentById(R.id.search_fragment);

        search.onQueryTextSubmit("harbour");
        // The results arrive asynchronously, so poll for up to 10 s rather than reading the
        // adapter at once.
        assertTrue(TestSupport.idleUntil(() -> search.getResultsAdapter().size() > 0, 10000));
        ListRow row = (ListRow) search.getResultsAdapter().get(0);
        assertEquals(1, row.getAdapter().size());
        Film film = (Film) row.getAdapter().get(0);
        assertEquals("The Harbour Light", film.getTitle());

        // Only the item and its row matter to this listener, so the view and view holder are
        // passed as null.
        search.getDefaultItemClickedListener().onItemClicked(null, film, null, row);
        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviesActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(film.getId(), ((Film) details.getSerializableExtra(MovieDetailsFragment.MOVIE)).getId());
    }

    @Test
    public void theSuggestionProviderAnswersTheSearchBox() {
        // the provider the manifest declares for the searchable's suggest authority
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.velrinia.tv/search_suggest_query/do"), null, null, new String[] {"do"}, null);
        // On an empty cursor moveToFirst() is false, so "no suggestions" fails here rather than in
        // getString.
        assertTrue(cursor.moveToFirst());
        assertEquals("Doe", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }
}
