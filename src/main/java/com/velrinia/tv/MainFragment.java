/*
 * Builds a Leanback browse screen of film rows, one row per genre, with a preferences row at the
 * end. onActivityCreated sets up the background and UI and starts loadGenres. A successful genre
 * fetch puts "Featured" first, creates a fresh row adapter and calls getFeaturedMovies, whose
 * response starts loadFilms. loadFilms requests films in batches of six genres, adds each finished
 * batch as rows, then starts the next batch. After the last batch it adds the preferences row and
 * starts the recommendation service. The steps share genreList, the FilmsLists map keyed by genre
 * name, two counters and one progress dialog. For signed-in users a Playlist row is kept at index
 * 1 when another activity returns.
 */
package com.velrinia.tv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrinia.tv.activities.SearchActivity;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.FilmList;
import com.velrinia.tv.model.GenreList;
import com.velrinia.tv.model.User;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.VELRINIAResponse;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Main class to show BrowseFragment with header and rows of videos
 */
public class MainFragment extends BrowseFragment {

    /**
     * Index of the first genre the next loadFilms batch requests. It is set to a batch's end index
     * once that batch completes.
     */
    private int rows_loaded = 0;
    /**
     * Count of genre film lists received across all batches. It is reset when genres arrive and
     * compared with both the batch end index and the capped genre count.
     */
    private int movieListsLoaded = 0;

    /**
     * Caps how many genres loadFilms requests. NUM_ROWS carries the same value for
     * loadRowsComplete.
     */
    private static final int MAXROWS = 100;
    private static final String TAG = "HomePage";
    /**
     * Number of genre requests loadFilms issues per batch.
     */
    private static final int ROW_BATCH_SIZE = 6;
    private static final int NUM_ROWS = MAXROWS;
    /**
     * Sent as the server limit and also used by insertRow as the most cards a row holds.
     */
    private static final int NUM_COLS = 150;
    /**
     * Row index and genre index of the Playlist row, right after "Featured" at 0.
     */
    private static final int PLAYLIST_POS = 1;

    private Drawable mDefaultBackground;
    private DisplayMetrics mMetrics;
    private Timer mBackgroundTimer;
    private URI mBackgroundURI;
    /**
     * Picasso target that wraps the BackgroundManager, created in prepareBackgroundManager and
     * used again by onResume and updateBackground(URI).
     */
    private Target mBackgroundTarget;

    /**
     * Bound to the looper of the thread that constructs the fragment. UpdateBackgroundTask posts
     * to it so the image load leaves the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private ArrayObjectAdapter mRowsAdapter;
    CardPresenter mCardPresenter;
    /**
     * Genre name to film list. insertRow looks rows up here by header name, and the click listener
     * passes an entry to the details screen.
     */
    HashMap<String, FilmList> FilmsLists;

    GenreList genreList;
    /**
     * Filled by getFeaturedMovies and stored under "Featured" when loadFilms gets that genre's
     * answer.
     */
    FilmList filmList = new FilmList();
    Movie mMovie;
    /**
     * One progress dialog shared by every network step. Each step sets its own message and
     * dismisses it.
     */
    private ProgressDialog dialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        // Created before loadGenres, which shows it at once. Cancelable, so the back key can close
        // it while a request runs.
        dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(true);

        prepareBackgroundManager();

        setupUIElements();

        loadGenres();

        setupEventListeners();

        //Set the background
        mDefaultBackground = getResources().getDrawable(R.drawable.page_background);
        // setDefaultBackground only stores the drawable. The visible background was already set by
        // prepareBackgroundManager.
        setDefaultBackground(mDefaultBackground);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Feeds the default drawable through the target's failure and prepare callbacks, the same
        // pair prepareBackgroundManager calls at setup.
        mBackgroundTarget.onBitmapFailed(mDefaultBackground);
        mBackgroundTarget.onPrepareLoad(mDefaultBackground);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Logs an analytics event named after TAG, with TAG as the key and "onCreate" as the
        // value.
        Bundle b = new Bundle();
        b.putString(TAG, "onCreate");
        mFirebaseAnalytics.logEvent(TAG, b);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches "genres" as a GenreList and starts the rest of the loading chain from its success
     * callback. On failure, retry calls this method again and cancel finishes the activity.
     */
    public void loadGenres() {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        dialog.setMessage(this.getString(R.string.network_fetch_genres));
        dialog.show();

        VELRINIAClient.get("genres", null, new VELRINIAResponse(GenreList.class) {
            @Override
            public void onJSONSuccess(Object object) {
                dialog.dismiss();
                genreList = (GenreList) object;
                // "Featured" is placed at index 0, so the first row shown is the featured list and
                // any genres the server sent move down by one. Its url is the featured films'
                // genre, the one the details screen relates recommendations to.
                genreList.insert(0, "Featured", "in-the-spotlight");
                // Reset so the batch and completion checks in loadFilms count from zero.
                movieListsLoaded = 0;

                // A new map and, through initRows, a new row adapter are made on each genre load,
                // so a retried load starts with empty rows.
                FilmsLists = new HashMap<String, FilmList>();
                initRows();
                // loadFilms is started from this request's response, so the featured films are in
                // filmList before the "Featured" row is built.
                getFeaturedMovies();
            }

            @Override
            public void onFailure(final String Throwable) {
                dialog.dismiss();
                alertbox.setMessage(getString(R.string.genre_server_error));
                alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadGenres();
                    }
                });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                alertbox.show();
            }
        });
    }

    /**
     * Builds a Retrofit client on the base URL from resources and reads the raw body as text. Then
     * it turns the "films" array into Film objects held by filmList. It reuses the genre-fetch
     * message for the dialog.
     */
    private void getFeaturedMovies() {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
        dialog.setMessage(this.getString(R.string.network_fetch_genres));
        dialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.featureAPI))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices service = retrofit.create(WebServices.class);
        Call<ResponseBody> responseBodyCall = service.getFeaturedMovies();
        responseBodyCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ResponseBody responseBody = response.body();
                if (response.body() == null) {
                    dialog.dismiss();
                }
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder out = new StringBuilder();
                    // The separator only splits lines in the text; JSON parsing ignores that
                    // whitespace.
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }

                    JSONObject jsonObject = new JSONObject(out.toString());
                    List<Film> mList = new ArrayList<Film>();
                    JSONArray jsonArray = jsonObject.getJSONArray("films");
                    // An empty array leaves filmList as it was before this call.
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Film film = new Film();
                            JSONObject json = jsonArray.getJSONObject(i);
                            film.encode(json);
                            mList.add(film);
                            filmList.setItems(mList);

                        }
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after a parsed response and also after any exception caught above, so row
                // loading goes on even if the featured list could not be read.
                loadFilms();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                dialog.dismiss();
                alertbox.setMessage(getString(R.string.genre_server_error));
                alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadGenres();
                    }
                });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                alertbox.show();
            }
        });

    }

    /**
     * Returns true only for a signed-in user. For such a user it adds the Playlist genre at index
     * 1 once, which moves every later genre down one place. findGenre keeps repeated calls from
     * adding a second Playlist.
     */
    private boolean insertGenrePlaylist() {

        // Check if user is logged in
        if (!User.isAnonymous()) {

            // insert genre for playlist
            if (genreList != null) {
                if (genreList.findGenre("Playlist") == null) {

                    //Insert "Playlist" at pos 1
                    genreList.insert(PLAYLIST_POS, "Playlist", "playlist");
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Only signed-in users get a playlist fetch. Anonymous users leave the rows untouched here.
     */
    private void insertPlaylist(boolean silent) {

        if (insertGenrePlaylist()) {
            refreshPlaylist(silent);
        }
    }

    /**
     * Fetches up to NUM_COLS playlist films and stores them under "Playlist". It then builds row 1
     * with insertRow in replace mode. When silent is true the dialog is neither shown nor
     * dismissed; a retry keeps the same flag.
     */
    private void refreshPlaylist(final boolean silent) {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

        if (!silent) {
            dialog.setMessage(this.getString(R.string.network_fetch_playlist));
            dialog.show();
        }

        Log.v(TAG, "FETCH Playlist: " + "movies/genre/playlist" + "/limit/" + NUM_COLS);
        VELRINIAClient.get("movies/genre/playlist" + "/limit/" + NUM_COLS, null, new VELRINIAResponse(FilmList.class) {

            @Override
            public void onJSONSuccess(Object object) {
                if (!silent) {
                    dialog.dismiss();
                }

                // The entry is swapped before insertRow reads it by the genre name found at index
                // 1.
                FilmsLists.remove("Playlist");
                FilmsLists.put("Playlist", (FilmList) object);

                // After insertGenrePlaylist, genreList.getGenre(1) is "Playlist", so this builds
                // that row.
                insertRow(PLAYLIST_POS, true);

                // An empty playlist still gets a row first; removePlaylist then takes out both the
                // row and the genre.
                if (((FilmList) object).getSize() == 0) {

                    removePlaylist();

                }
            }


            @Override
            public void onFailure(final String Throwable) {
                try {
                    if (!silent) {
                        dialog.dismiss();
                    }


                    alertbox.setMessage(getString(R.string.genre_server_playlist));
                    alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshPlaylist(silent);

                        }
                    });
                    alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
                    alertbox.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes out row 1 only when its header is "Playlist", then drops that genre from genreList.
     * mRowsAdapter.get throws when the adapter has fewer than two rows; onActivityResult catches
     * that.
     */
    private void removePlaylist() {

        //Remove the Playlist genre
        ListRow listRow = (ListRow) mRowsAdapter.get(PLAYLIST_POS);
        if ("Playlist".equals(listRow.getHeaderItem().getName())) {
            mRowsAdapter.remove(listRow);
        }
        genreList.remove("Playlist");
        synchronized (mRowsAdapter) {
            mRowsAdapter.notify();
        }
    }

    /**
     * Loads one batch: genres from rows_loaded up to the smaller of rows_loaded + ROW_BATCH_SIZE
     * and the capped genre count. Each genre gets its own request. Callbacks count the answers,
     * add a batch's rows only once all of that batch has answered, and then start the next batch.
     */
    public void loadFilms() {
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());

        // Only the message changes. loadFilms does not show the dialog itself.
        dialog.setMessage(this.getString(R.string.network_fetch_movie));

        //determine maxrow index
        int genreListLength = (genreList.getLength() > MAXROWS ? (MAXROWS) : genreList.getLength());
        int start_at_row = rows_loaded;
        // With 14 genres and rows_loaded at 12, this gives 14, so the last batch covers rows 12
        // and 13 only.
        int max_rows = ((start_at_row + ROW_BATCH_SIZE) > genreListLength ? genreListLength : start_at_row + ROW_BATCH_SIZE);

        for (int genreCounter = start_at_row; genreCounter < max_rows; genreCounter++) {

            final String genreName = genreList.getGenre(genreCounter).getName();
            Log.v(TAG, "FETCH: " + "movies/genre/" + genreList.getGenre(genreCounter).getUrl() + "/limit/" + NUM_COLS);
            Log.v(TAG, "Getting Row: " + start_at_row + " thru: " + max_rows);

            //movies/genre/GENRE_URL

            String URL = "movies/genre/" + genreList.getGenre(genreCounter).getUrl();
            // Builds the query string. Non-premium users get the two extra flags, and every
            // request carries NUM_COLS as its limit.
            URL = URL + "?version=1";
            if (!User.isPremium()) {
                URL = URL + "&ae=1&af=1";
            }
            URL = URL + "&limit=" + NUM_COLS;
            Log.v(TAG, "Getting URL: " + URL);

            // Copies held for the anonymous callback, which can only read effectively final
            // locals.
            final int stop_at_row = max_rows;
            final String genreUrl = URL;
            VELRINIAClient.get(URL, null, new VELRINIAResponse(FilmList.class) {
                @Override
                public void onJSONSuccess(Object object) {
                    // The "Featured" row shows the list filled by getFeaturedMovies; every other
                    // genre keeps its own answer.
                    if ("Featured".equals(genreName)) {
                        FilmsLists.put("Featured", filmList);
                    } else {
                        FilmsLists.put(genreName, (FilmList) object);
                    }
                    // Counts answers, not distinct genres. A failed request adds to the count only
                    // when its retry succeeds.
                    movieListsLoaded++;

                    // The final batch ends here. With 14 genres, the third batch stops at 14,
                    // which equals the capped length, so rows 12 and 13 are added before the
                    // preferences row. With exactly 12 genres the second batch ends here too, so
                    // the else branch never starts an empty batch.
                    if (movieListsLoaded == genreListLength) {
                        dialog.dismiss();
                        // Rows are added in index order after the whole batch has answered, so row
                        // order follows genre order whatever order the responses come in.
                        loadRowsDynamic(start_at_row, stop_at_row);
                        loadRowsComplete();
                    } else {
                        // A batch is treated as done only when the running total of loaded lists
                        // equals this batch's end index. For example, with 14 genres and a batch
                        // size of 6, the first batch ends when the counter reaches 6 and rows 0 to
                        // 5 are added, then the next request covers rows 6 to 11. If a callback
                        // fails, the counter reaches the end index only once the retry of that
                        // genre answers.
                        if (movieListsLoaded == stop_at_row) {
                            // Advanced before the next call so that batch starts where this one
                            // stopped.
                            rows_loaded = stop_at_row;
                            loadRowsDynamic(start_at_row, stop_at_row);
                            loadFilms();
                            dialog.dismiss();
                        }
                    }
                }


                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable Throwable) {
                    dialog.dismiss();
                    // Kept because inside the click listener `this` would be the listener. The
                    // retry reuses this callback, so a later success still updates the counters
                    // with the same genre name and batch end.
                    final VELRINIAResponse retryResponse = this;

                    try {
                        alertbox.setMessage(getString(R.string.movies_server_error));
                        alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VELRINIAClient.get(genreUrl, null, retryResponse);
                            }
                        });
                        alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                        alertbox.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Makes a row adapter with a ListRowPresenter and the card presenter for film rows, and sets
     * it on the browse fragment. It replaces any adapter from an earlier genre load.
     */
    private void initRows() {

        MovieList.setupMovies();

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        mCardPresenter = new CardPresenter();
        setAdapter(mRowsAdapter);
    }

    private void loadRowsComplete() {
        // Get the last index of a row.
        int headerIndex = (NUM_ROWS > genreList.getLength() ? (genreList.getLength()) : NUM_ROWS);

        //Add a row for the Settings
        HeaderItem gridHeader = new HeaderItem(headerIndex, "PREFERENCES");
        GridItemPresenter mGridPresenter = new GridItemPresenter();

        ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(mGridPresenter);

        gridRowAdapter.add(getResources().getString(R.string.personal_settings));

        // The row holds a single String card. GridItemPresenter draws it, and the click listener
        // sends String items to login or settings.
        mRowsAdapter.add(new ListRow(gridHeader, gridRowAdapter));


        //Update the Recommendations
        updateRecommendations();
    }

    /**
     * Appends rows for genre indices from row_start up to, but not including, row_stop, each at
     * the end of the adapter.
     */
    private void loadRowsDynamic(int row_start, int row_stop) {

        //Starting from <var> i </var> = row_start
        for (int i = row_start; i < row_stop; i++) {

            insertRow(i, false);
        }
    }

    /**
     * Builds the row for genre rowIndex from its FilmsLists entry, with at most NUM_COLS cards; a
     * missing entry gives an empty row. In replace mode, rowIndex must already have a row. That
     * row is removed only when its header matches this genre; otherwise the new row is inserted
     * before it. For example, with rows Featured and Action, a first Playlist insert at 1 gives
     * Featured, Playlist, Action, while a later refresh replaces the Playlist row.
     */
    private void insertRow(int rowIndex, boolean replace) {
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(mCardPresenter);

        String genreName = genreList.getGenre(rowIndex).getName();
        HeaderItem header = new HeaderItem(rowIndex, genreName);

        FilmList set = FilmsLists.get(genreName);
        if (set != null) {
            Log.v(TAG, "Loaded row for Genre " + genreName);
            // Stops at the smaller of the list size and NUM_COLS.
            for (int i = 0; i < NUM_COLS; i++) {
                if (i < set.getSize()) {
                    listRowAdapter.add(set.getFilm(i));
                } else {
                    break;
                }
            }
        } else {
            Log.v(TAG, "Could not load row for Genre" + genreName);
        }


        if (replace) {
            //Check if the header matches
            ListRow oldRow = (ListRow) mRowsAdapter.get(rowIndex);
            if (oldRow.getHeaderItem().getName().equals(genreName)) {
                mRowsAdapter.removeItems(rowIndex, 1);
            }
            mRowsAdapter.add(rowIndex, new ListRow(header, listRowAdapter));
        } else {
            mRowsAdapter.add(new ListRow(header, listRowAdapter));
        }

    }

    /**
     * Attaches the BackgroundManager to the activity window and wraps it in the Picasso target. It
     * also reads display metrics for resizing and shows the page background. If any step throws,
     * the exception is printed, fields set before that step keep their values and later ones stay
     * unset.
     */
    private void prepareBackgroundManager() {

        try {
            BackgroundManager backgroundManager = BackgroundManager.getInstance(getActivity());
            backgroundManager.attach(getActivity().getWindow());

            mBackgroundTarget = new PicassoBackgroundManagerTarget(backgroundManager);

            mDefaultBackground = getResources().getDrawable(R.drawable.page_background);

            mMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

            mBackgroundTarget.onBitmapFailed(mDefaultBackground);
            mBackgroundTarget.onPrepareLoad(mDefaultBackground);

            setDefaultBackground(mDefaultBackground);
            updateBackground(mDefaultBackground);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupUIElements() {
        setTitle(getString(R.string.browse_title)); // Badge, when set, takes precedent
        // over title
        setBadgeDrawable(getResources().getDrawable(R.drawable.browse_banner));
        // Shows the genre headers, and back from the rows returns to the headers.
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(getResources().getColor(R.color.page_sidebar));
        // set search icon color
        setSearchAffordanceColor(getResources().getColor(R.color.search_opaque));
    }

    /**
     * Selection events go to a listener that does nothing, item clicks go to
     * ItemViewClickedListener, and the search icon opens SearchActivity.
     */
    private void setupEventListeners() {
        setOnItemViewSelectedListener(getDefaultItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnSearchClickedListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Selection events are received but ignored, so moving focus does not change the background.
     */
    protected OnItemViewSelectedListener getDefaultItemViewSelectedListener() {
        return new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(
                    Presenter.ViewHolder itemViewHolder,
                    Object item,
                    RowPresenter.ViewHolder rowViewHolder,
                    Row row) {
            }
        };
    }

    /**
     * Runs when any activity this fragment started for a result returns, whatever the codes. It
     * brings the Playlist row in line with the sign-in state: anonymous users lose it, and
     * signed-in users get it added or refreshed without a dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (User.isAnonymous()) {

            // Remove the playlist row
            try {
                removePlaylist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            insertPlaylist(true);
        }
    }

    /**
     * Only stores the drawable; the screen changes when updateBackground or clearBackground uses
     * it.
     */
    protected void setDefaultBackground(Drawable background) {
        mDefaultBackground = background;
    }

    protected void setDefaultBackground(int resourceId) {
        mDefaultBackground = getResources().getDrawable(resourceId);
    }

    /**
     * Loads the image resized to the display metrics and center-cropped, with the default drawable
     * on error. It needs mMetrics and mBackgroundTarget from prepareBackgroundManager.
     */
    protected void updateBackground(URI uri) {
        Picasso.with(getActivity())
                .load(uri.toString())
                .resize(mMetrics.widthPixels, mMetrics.heightPixels)
                .centerCrop()
                .error(mDefaultBackground)
                .into(mBackgroundTarget);

    }


    protected void updateBackground(Drawable drawable) {
        BackgroundManager.getInstance(getActivity()).setDrawable(drawable);
    }

    protected void clearBackground() {
        BackgroundManager.getInstance(getActivity()).setDrawable(mDefaultBackground);
    }

    /**
     * Cancels any pending timer so only the latest request runs, then schedules one background
     * update 300 ms later. Each call creates a new Timer.
     */
    private void startBackgroundTimer() {
        if (null != mBackgroundTimer) {
            mBackgroundTimer.cancel();
        }
        mBackgroundTimer = new Timer();
        mBackgroundTimer.schedule(new UpdateBackgroundTask(), 300);
    }

    /**
     * Runs on the Timer thread and posts the work to mHandler. Nothing happens while
     * mBackgroundURI is null.
     */
    private class UpdateBackgroundTask extends TimerTask {

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackgroundURI != null) {
                        updateBackground(mBackgroundURI);
                    }
                }
            });
        }
    }

    /**
     * Film items open MoviesActivity with the film as "Movie". Premium users also get the row's
     * film list, and others get the row's genre. String items, such as the preferences card, open
     * login for anonymous users and settings otherwise. Every launch uses startActivityForResult,
     * so onActivityResult later syncs the Playlist row.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof Film) {
                Film selectedMovie = (Film) item;
                Log.d(TAG, "Item: " + item.toString());
                Intent intent = new Intent(getActivity(), MoviesActivity.class);
                intent.putExtra("Movie", selectedMovie);
                if (User.isPremium()) {

                    // The row header name is the same key FilmsLists uses, so this passes the
                    // whole row's list; for "Featured" that is filmList.
                    intent.putExtra("RelatedMovies", FilmsLists.get(row.getHeaderItem().getName()));
                } else {
                    intent.putExtra("RelatedGenre", genreList.findGenre(row.getHeaderItem().getName()));
                }


                startActivityForResult(intent, 0);
            } else if (item instanceof String) {
                if (User.isAnonymous()) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, 0);

                } else {
                    Intent intent = new Intent(getActivity(), SettingsFragmentPrefActivity.class);
                    startActivityForResult(intent, 0);
                }

            }
        }
    }


    /**
     * Draws 200 by 200 pixel focusable tiles with white centered text. onBindViewHolder casts each
     * item to String, so only strings may go in rows using this presenter.
     */
    private class GridItemPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setBackgroundColor(getResources().getColor(R.color.default_background));
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            ((TextView) viewHolder.view).setText((String) item);
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
        }
    }

    /**
     * Starts UpdateRecommendationsService with an explicit intent and no extras.
     */
    private void updateRecommendations() {
        Intent recommendationIntent = new Intent(getActivity(), UpdateRecommendationsService.class);
        getActivity().startService(recommendationIntent);
    }
}
