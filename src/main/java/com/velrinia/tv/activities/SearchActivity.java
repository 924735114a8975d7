/*
 * Shows a search screen that fetches matching films page by page from the web API and lays them
 * out in a two-column grid. A submitted query resets the adapter's page counter and requests page
 * 1 with the full-screen spinner. Scrolling near the end triggers the adapter's load-more
 * callback, which appends a null loading row and requests the next page. The response handler in
 * getMovies removes that loading row, appends the parsed films and advances the page counter.
 * albumList is the list the adapter renders, so every change to it is followed by an adapter
 * notification.
 */
package com.velrinia.tv.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.velrinia.tv.VELRINIAApp;
import com.velrinia.tv.R;
import com.velrinia.tv.adapters.SearchAdapter;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.interfaces.OnLoadMoreListener;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.AdHelper;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.MarginDecorationEqual;
import com.velrinia.tv.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SearchActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before initialize runs, because initialize passes it to the layout
     * manager, adapter and decoration.
     */
    private Context context;
    private ProgressBar pbLoading;
    private RecyclerView recyclerView;
    private SearchAdapter adapter;
    /**
     * Backs the adapter directly; a null entry at the end stands for the "loading more" row during
     * paging.
     */
    private List<Film> albumList;
    private String title = "Search";
    /**
     * Kept so that load-more requests reuse the last submitted query.
     */
    private String searchquery = "";
    /**
     * Toggled by onResume and onPause; the scroll listener only shows the adapter's type-2 content
     * while the screen is in the foreground.
     */
    private boolean isResumed = true;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Toolbar mToolbar;
    private GridLayoutManager gridLayoutManager;
    /**
     * Starting page read from the adapter right after it is built, so each new search can reset
     * paging to it.
     */
    private int firstPage;
    private String TAG = "SearchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the theme before setContentView so the inflated layout uses it.
        Utils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_search_layout);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("method", "onCreate");
        mFirebaseAnalytics.logEvent(TAG, bundle);

        context = this;
        initialize();

        // A currentTheme of 0 picks the day style with a white list background; any other value
        // picks the night style and background.
        if (VELRINIAApp.currentTheme == 0) {
            setTheme(R.style.AppTheme_Default);
            recyclerView.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            setTheme(R.style.AppTheme_Night);
            recyclerView.setBackgroundColor(context.getResources().getColor(R.color.app_background_night));
        }
    }

    public void initialize() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
        mToolbar.setNavigationIcon(R.mipmap.ic_navigate_before_white_36dp);
        mToolbar.invalidate();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SearchView searchView = (SearchView) findViewById(R.id.sv_search);
        searchView.setIconified(false); // show the search field expanded
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Utils.hideSoftKeyboard(SearchActivity.this);
                searchquery = query;
                // An empty query leaves the current results in place, but page 1 is still
                // requested below.
                if (searchquery.length() > 0) {
                    albumList.clear();
                    adapter.notifyDataSetChanged();
                }
                Log.d("NEWTEXT", "SEARCHEXP");
                // Resets paging so later load-more calls continue from the new search's first
                // page, not the previous query's page.
                adapter.setCurrentPage(firstPage);
                // Passing true shows the full-screen spinner instead of a loading row.
                getMovies(1, searchquery, true);
                // Returning false lets the SearchView apply its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("NEWTEXT", newText);
                return false;
            }
        });

        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        recyclerView = (RecyclerView) findViewById(R.id.rv_featured);
        albumList = new ArrayList<>();

        // Two columns: view type 0 fills one column, and types 1 to 3 span both, so they take a
        // full row.
        gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 2:
                        return 2;
                    case 3:
                        return 2;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new SearchAdapter(context, albumList, R.layout.item_featured_landscape, R.layout.item_featured_portrait, new OnRecyclerItemClickListener(), recyclerView);
        firstPage = adapter.getCurrentPage();
        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d("ONSCROLLED", "ONSCROLLED");
                // Skipped while the list is empty, because there is no last visible item to
                // inspect.
                if (albumList.size() > 0) {
                    int position = ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    if (adapter.getItemViewType(position) == 2 && isResumed) {
                        adapter.setVisible(true);
                    } else {
                        adapter.setVisible(false);
                    }
                }
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(int currentpage) {
                // The null entry is the placeholder the adapter draws as a loading row; getMovies
                // removes it as the last element when the page arrives.
                albumList.add(null);
                // The insert notification is posted rather than sent directly, because
                // RecyclerView does not allow adapter changes while it is in a scroll or layout
                // pass, where this callback can fire.
                new Handler().post(new Runnable() {
                    public void run() {
                        adapter.notifyItemInserted(albumList.size() - 1);
                    }
                });
                // Passing false means failures remove the loading row instead of hiding the
                // spinner.
                getMovies(currentpage, searchquery, false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first; the keyboard is then hidden if a view still holds focus.
        super.onBackPressed();
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            // Example: adEnabled 0 with a signed-in non-premium user and a film that has a trailer
            // shows an interstitial; intent stays null, so no activity starts.
            if (albumList.get(position).getAdEnabled() == 0) {  // 0 to play video / 1 to display ad
                Intent intent = null;
                UserSessionManager mUserSessionManager = new UserSessionManager(context);
                if (mUserSessionManager.getUserSession() != null) {
                    if (mUserSessionManager.getUserSession().isPremium()) {
                        intent = new Intent(context, MovieDetailActivity.class);
                        intent.putExtra("film", (Parcelable) albumList.get(position));
                    } else {
                        if (!albumList.get(position).getHasTrailer()) {
                            intent = new Intent(context, SettingsActivity.class);
                            intent.putExtra("pay", "pay");
                        } else {
                            AdHelper.displayInterstitial(SearchActivity.this, albumList.get(position), true);
                        }
                    }
                } else {
                    // With no stored session, the user is sent to sign in instead.
                    intent = new Intent(context, AuthenticationActivity.class);
                }
                if (intent != null)
                    startActivity(intent);
            } else {
                AdHelper.displayInterstitial(SearchActivity.this, albumList.get(position), true);
            }
        }
    }

    /**
     * currentpage is the API page to fetch; showProgress chooses between the full-screen spinner
     * (new search) and the trailing loading row (paging) for both progress and cleanup.
     */
    private void getMovies(final int currentpage, String queryText, final boolean showProgress) {
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            // When offline during paging, the placeholder row added by onLoadMore is removed so it
            // does not stay on screen.
            if (!showProgress) {
                new Handler().post(new Runnable() {
                    public void run() {
                        adapter.removeLoadingRow();
                    }
                });
            }
            return;
        }
        if (showProgress)
            pbLoading.setVisibility(View.VISIBLE);

        // A new Retrofit client is built on every request, using the API domain that AppConstants
        // provides for this context.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WebServices api = retrofit.create(WebServices.class);
        Call<ResponseBody> call = api.getMovies(currentpage, "" + queryText, getString(R.string.os), Utils.getUniqueDeviceId(context));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                // A null body, for example on an HTTP error status, undoes whichever progress
                // indicator was shown.
                if (response.body() == null) {
                    if (showProgress)
                        pbLoading.setVisibility(View.GONE);
                    else
                        adapter.removeLoadingRow();
                    return;
                }
                JSONObject jsonObject;
                try {
                    // The body is read line by line and rejoined with the platform line separator
                    // before being parsed as JSON.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder out = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    if (AppConstants.DEBUG)
                        Log.i("=> ", "" + out.toString());
                    jsonObject = new JSONObject(out.toString());
                    Log.d("jsonObject", String.valueOf(jsonObject));
                    if (AppConstants.DEBUG) Log.i("=> ", "" + jsonObject.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("films");
                    // Page 1 replaces earlier results; after clearing, the list is empty, so the
                    // placeholder removal below is skipped.
                    if (currentpage == 1)
                        albumList.clear();
                    // On later pages, the last element is the null loading row appended by
                    // onLoadMore.
                    if (albumList.size() > 0) {
                        albumList.remove(albumList.size() - 1); // remove progress
                        adapter.notifyItemRemoved(albumList.size());
                    }
                    // The adapter's loading flag and page counter change only when at least one
                    // film arrives. Example: ten films on page 1 fill the list and move the
                    // counter from firstPage to firstPage + 1.
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Film mFilm = new Film();
                            JSONObject jsonStringObject = jsonArray.getJSONObject(i);
                            mFilm.encode(jsonStringObject);
                            albumList.add(mFilm);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.setLoading(false);
                        adapter.setCurrentPage(adapter.getCurrentPage() + 1);
                        // The visible threshold is set from the response's "results" value.
                        adapter.setVisibleThreshold(jsonObject.getInt("results"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The spinner is hidden after both successful and failed parsing.
                if (showProgress)
                    pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (showProgress)
                    pbLoading.setVisibility(View.GONE);
                else
                    adapter.removeLoadingRow();
                return;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }
}
