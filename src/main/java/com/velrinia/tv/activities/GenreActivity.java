/*
 * Shows the films of one genre in a two-column grid, using the title and play-list URL passed as
 * the intent extras "genreTitle" and "genreUrl". onCreate builds the views, then requests page 1
 * with the full-screen spinner; later pages are requested from the adapter's load-more callback,
 * after a null placeholder row is appended. Each response is read as text, parsed as JSON, and its
 * "films" array is decoded into Film objects in albumList, which the SearchAdapter displays. Taps
 * are routed by the film's ad flag and by the user's session and premium status.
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
import android.widget.ProgressBar;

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
import com.google.android.gms.ads.AdView;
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

public class GenreActivity extends AppCompatActivity {

    private String TAG = "GenreActivity";
    private FirebaseAnalytics mFirebaseAnalytics;
    private String title = "Genre";
    private ProgressBar pbLoading;
    private SearchAdapter adapter;
    /**
     * Backs the adapter directly, and both the request callback and the load-more listener change
     * it. While a later page loads, its last element is a null placeholder.
     */
    private List<Film> albumList;
    private Context context;
    private Toolbar mToolbar;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private boolean isResumed = true;
    private AdView adView;
    /**
     * Stays empty until onCreate reads the extra, and every load-more request is sent with this
     * value.
     */
    private String genreUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_genre_layout);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Sending Analytics Data
		/* Logging activity start time*/
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "onCreate");
        mFirebaseAnalytics.logEvent(TAG, params);

        context = this;
        initialize();

        // A currentTheme of 0 gives the grid a white background, and any other value gives the
        // night background color.
        if (VELRINIAApp.currentTheme == 0) {
            setTheme(R.style.AppTheme_Default);
            recyclerView.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            setTheme(R.style.AppTheme_Night);
            recyclerView.setBackgroundColor(context.getResources().getColor(R.color.app_background_night));
        }

        // Without extras no request is made and the grid stays empty. The first request reads the
        // URL from the extra directly, and the URL is also stored so that load-more requests can
        // reuse it.
        if (getIntent().getExtras() != null) {
            mToolbar.setTitle(getIntent().getExtras().getString("genreTitle"));
            getPlayList(true, getIntent().getExtras().getString("genreUrl"), 1);
            genreUrl = getIntent().getExtras().getString("genreUrl");
        }
    }

    /**
     * Method to initialize views and variables
     */
    public void initialize() {
        //setup tool bar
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

        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        adView = (AdView) findViewById(R.id.adView);

        // The banner is hidden only for a logged-in premium user. With no session, or for a
        // non-premium user, it is loaded through AdHelper.
        UserSessionManager sessionManager = new UserSessionManager(context);
        if (sessionManager.getUserSession() != null) {
            if (sessionManager.getUserSession().isPremium())
                adView.setVisibility(View.GONE);
            else
                AdHelper.displayBanner(context, TAG, adView);
        } else AdHelper.displayBanner(context, TAG, adView);

        recyclerView = (RecyclerView) findViewById(R.id.rv_featured);
        albumList = new ArrayList<>();

        gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The grid has two spans per row. A view type of 0 takes one span, so two such
                // items sit side by side, while types 1, 2 and 3 take both spans and fill the row
                // alone.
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
        adapter = new SearchAdapter(context, albumList, R.layout.item_featured_landscape,
                R.layout.item_featured_portrait, new OnRecyclerItemClickListener(), recyclerView);
        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(final int current_page) {
                // The null element is the footer row shown while the next page loads; the response
                // handler removes it before it appends the new films.
                albumList.add(null);

                // Posting defers the insert notification until after this callback returns, rather
                // than changing the adapter from inside its own load-more call.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(albumList.size() - 1);
                    }
                });

                getPlayList(false, genreUrl, current_page);
            }
        });
    }

    /**
     * Method to fetch the films of the genre play list
     *
     * @param showProgress   true if you want lodaing screen to appear
     * @param watchLaterUrl  url of the play list to fetch
     * @param currentPage    page of the results to fetch
     */
    private void getPlayList(final boolean showProgress, String watchLaterUrl, int currentPage) {
        // When offline, a dialog is shown and no request is made. For a later page the placeholder
        // footer is also removed, so the grid does not keep a loading row.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            if (!showProgress)
                removeLoadMoreFooter();
            return;
        }

        if (showProgress)
            pbLoading.setVisibility(View.VISIBLE);
        // A new Retrofit client is built for each request, with the base URL from AppConstants.
        // The body is kept as a raw ResponseBody and parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WebServices services = retrofit.create(WebServices.class);
        // Sends the play-list URL, the page number, the OS string resource and the device id.
        Call<ResponseBody> call = services.getPlayList(watchLaterUrl, currentPage, getString(R.string.os),
                Utils.getUniqueDeviceId(context));
        // On Android, Retrofit runs these callbacks on the main thread, so they can update views
        // and the adapter directly.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody = (ResponseBody) response.body();
                // An empty body, such as an HTTP error, hides the spinner. For a later page the
                // footer placeholder is dropped and the loading flag cleared.
                if (response.body() == null) {
                    if (showProgress)
                        pbLoading.setVisibility(View.GONE);
                    else
                        removeLoadMoreFooter();
                    return;
                }
                try {
                    //this is our json parser class which will help us in parsing the json from the output stream
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder out = new StringBuilder();
                    String line;
                    String newLine = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "=> " + out.toString());
                /*
                 * We have received our data from the server in the form of a string >>"out",
                 * now its time to parse the string and separate out the films data
                 */
                    JSONObject jsonObject = new JSONObject(out.toString());
                    if (AppConstants.DEBUG) Log.i(TAG, "=> " + jsonObject.toString());
                    // A response without a "films" array throws here and falls through to the
                    // catch, so the list is left unchanged.
                    JSONArray jsonArray = jsonObject.getJSONArray("films");

                    // Page 1 replaces the list, so results from an earlier load are discarded.
                    if (currentPage == 1)
                        albumList.clear();

                    // On a later page the last element is the null placeholder. For example, 20
                    // films plus the placeholder give a size of 21; index 20 is removed and
                    // notifyItemRemoved(20) is sent, since the size is now 20.
                    if (albumList.size() > 0) {
                        albumList.remove(albumList.size() - 1);
                        adapter.notifyItemRemoved(albumList.size());
                    }

                    // When the page has no films, nothing is appended and the adapter's loading
                    // flag, page counter and threshold are left unchanged.
                    if (jsonArray.length() != 0) {
                        Log.i("JsonArray", "=> " + jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Film film = new Film();
                            film.encode(jsonArray.getJSONObject(i));
                            albumList.add(film);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.setLoading(false);
                        adapter.setCurrentPage(adapter.getCurrentPage() + 1);
                        // The server's "results" value becomes the adapter's visible threshold.
                        adapter.setVisibleThreshold(jsonObject.getInt("results"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (showProgress)
                    pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if (showProgress)
                    pbLoading.setVisibility(View.GONE);
                else
                    removeLoadMoreFooter();
            }
        });
    }

    /**
     * Posted through a Handler on the calling thread's looper, so the loading row is removed after
     * the current call returns.
     */
    private void removeLoadMoreFooter() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                adapter.removeLoadingRow();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {
        /**
         * @method onItemClick
         * @description handler for item click to open detail screen
         */
        @Override
        public void onItemClick(View view, int position) {
            // With an ad flag of 0, no session opens the login screen and a premium user opens the
            // detail screen with the film. A non-premium user opens settings with a "pay" extra
            // when the film has no trailer, or an interstitial when it has one. Any other flag
            // goes straight to the interstitial.
            if (albumList.get(position).getAdEnabled() == 0) {
                Intent intent = null;

                UserSessionManager sessionManager = new UserSessionManager(context);
                if (sessionManager.getUserSession() != null) {
                    if (sessionManager.getUserSession().isPremium()) {
                        intent = new Intent(context, MovieDetailActivity.class);
                        intent.putExtra("film", (Parcelable) albumList.get(position));
                    } else {
                        if (!albumList.get(position).getHasTrailer()) {
                            intent = new Intent(context, SettingsActivity.class);
                            intent.putExtra("pay", "pay");
                        } else {
                            AdHelper.displayInterstitial(GenreActivity.this, albumList.get(position), true);
                        }
                    }
                } else
                    intent = new Intent(context, AuthenticationActivity.class);

                if (intent != null)
                    startActivity(intent);
            } else {
                AdHelper.displayInterstitial(GenreActivity.this, albumList.get(position), true);
            }
        }
    }

}
