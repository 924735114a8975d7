/*
 * Runs the TV search screen. Each change or submit of the query text clears the results, and after
 * 300 ms with no further typing a request fetches matching films, which appear as one card row
 * whose items open the movie screen. One Handler and one reusable SearchRunnable debounce the
 * queries, because each new query removes the pending post before posting again. Every reply is
 * checked against mSearchResponse, so only the newest request can add a row or show an error.
 */
package com.velrinia.tv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.text.TextUtils;
import android.util.Log;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.FilmList;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.VELRINIAResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class SearchFragment extends androidx.leanback.app.SearchFragment implements
        androidx.leanback.app.SearchFragment.SearchResultProvider {
    private static final String TAG = "SearchFragment";
    /**
     * Debounce window: if keys arrive 100 ms apart, each one cancels the pending load, so only the
     * last text loads, 300 ms after the final key.
     */
    private static final int SEARCH_DELAY_MS = 300;
    /**
     * Results list that the leanback search UI reads through getResultsAdapter; PopulateRows
     * appends to it and queryByWords clears it.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs it, here
     * the fragment's main thread, so the delayed load runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    private SearchRunnable mDelayedLoad;
    /**
     * Result of the latest accepted reply, which PopulateRows reads.
     */
    private FilmList filmList;
    /** The latest search's response; a reply to any earlier one is stale and adds no row. */
    private VELRINIAResponse mSearchResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // Registering this fragment makes the search UI call onQueryTextChange and
        // onQueryTextSubmit, and read rows from getResultsAdapter.
        setSearchResultProvider(this);
        setOnItemViewClickedListener(getDefaultItemClickedListener());
        // A single runnable is reused for every query, so removeCallbacks in queryByWords and
        // onDestroy can cancel whichever load is pending.
        mDelayedLoad = new SearchRunnable();
        ((VELRINIAApp) getActivity().getApplication()).getTracker(
                VELRINIAApp.TrackerName.APP_TRACKER);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onDestroy() {
        // Removes a delayed search that is still pending, so loadRows does not start after the
        // fragment is destroyed.
        mHandler.removeCallbacks(mDelayedLoad);
        super.onDestroy();
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        Log.i(TAG, String.format("Search Query Text Change %s", query));
        queryByWords(query);
        // Returning true reports the text event as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, String.format("Search Query Text Submit %s", query));
        queryByWords(query);
        return true;
    }

    private void queryByWords(String words) {
        // Clearing the rows and nulling mSearchResponse first makes any reply still in flight
        // stale, so an empty query leaves an empty result list and starts no request.
        mRowsAdapter.clear();
        mSearchResponse = null;
        if (!TextUtils.isEmpty(words)) {
            // The shared runnable's query is overwritten and its earlier post removed, so only the
            // latest text is loaded.
            mDelayedLoad.setSearchQuery(words);
            mHandler.removeCallbacks(mDelayedLoad);
            mHandler.postDelayed(mDelayedLoad, SEARCH_DELAY_MS);
        }
    }

    private class SearchRunnable implements Runnable {
        /**
         * volatile, so the query written by setSearchQuery is visible when run reads it.
         */
        private volatile String searchQuery;

        public SearchRunnable() {}

        @Override
        public void run() {
            loadRows(searchQuery);
        }

        public void setSearchQuery(String searchQuery) {
            this.searchQuery = searchQuery;
        }
    }

    /**
     * Shows a progress dialog while fetching up to 50 matching films. The query goes as the q
     * parameter, encoded.
     */
    public void loadFilms(final String searchQuery) {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.network_fetch_movie));
        dialog.show();
        // Each success of the latest search replaces filmList and appends a new results row. Retry
        // calls loadFilms again with the same query, and cancel finishes the hosting activity. A
        // reply after the screen has closed is dropped.
        VELRINIAClient.get("movies?limit=50", new RequestParams("q", searchQuery), mSearchResponse = new VELRINIAResponse(FilmList.class) {
            @Override
            public void onJSONSuccess(Object result) {
                if (getActivity() == null) return;
                dialog.dismiss();
                // The dialog is dismissed before the staleness check because each loadFilms call
                // shows its own dialog, and a stale reply must still close it.
                if (this != mSearchResponse) return;
                filmList = (FilmList) result;
                PopulateRows();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                if (getActivity() == null) return;
                dialog.dismiss();
                if (this != mSearchResponse) return;
                // The builder was created before this request, so a retry builds a new one in the
                // next loadFilms call.
                alertbox.setMessage(getString(R.string.search_server_error));
                alertbox.setPositiveButton(getString(R.string.server_error_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Retry sends a new request and replaces mSearchResponse, so any
                                // later reply to this request is ignored.
                                loadFilms(searchQuery);
                            }
                        });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                getActivity().finish();
                            }
                        });
                alertbox.show();
            }
        });
    }

    private void loadRows(String query) {
        loadFilms(query);
    }

    private void loadRowsOld(String query) {
    }

    private void PopulateRows() {
        // Copies the films of filmList in index order, from 0 to getSize() minus 1, into one card
        // row; a list of size zero still adds an empty row with the header.
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new CardPresenter());
        for (int j = 0; j < filmList.getSize(); j++)
            listRowAdapter.add(filmList.getFilm(j));
        HeaderItem header = new HeaderItem(
                0, getResources().getString(R.string.search_results));
        mRowsAdapter.add(new ListRow(header, listRowAdapter));
    }

    protected OnItemViewClickedListener getDefaultItemClickedListener() {
        return new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                      RowPresenter.ViewHolder rowViewHolder, Row row) {
                // Only Film items open the movie screen; clicks on other item types do nothing.
                // The film travels as an extra under the string R.string.movie.
                if (item instanceof Film) {
                    final Film film = (Film) item;
                    Log.d(TAG, "Item: " + item.toString());
                    final Intent intent = new Intent(getActivity(), MoviesActivity.class);
                    intent.putExtra(getString(R.string.movie), film);
                    startActivity(
                            intent);
                }
            }
        };
    }
}
