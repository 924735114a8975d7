/*
 * Shows recently added films in a two-column grid that loads more results as the user scrolls,
 * with pull-to-refresh and an ad banner. onCreateView builds the list, adapter and listeners and
 * then requests page 1. The adapter's load-more callback appends a null loading row and requests
 * the next page, and onRefresh requests page 1 again. getMovies fetches a page from the web
 * service and parses its films array. It either replaces the shared albumList for page 1 or
 * appends to it after dropping the loading row, then advances the adapter's page counter. Taps
 * lead to detail, login, payment settings or an interstitial, depending on the film's ad flag and
 * the user's session.
 */
package com.velrinia.tv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.AuthenticationActivity;
import com.velrinia.tv.activities.MovieDetailActivity;
import com.velrinia.tv.activities.SettingsActivity;
import com.velrinia.tv.adapters.MoviesAdapter;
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

public class MoviesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private String TAG = "Movies Fragment";

    private Context context;

    private ProgressBar pbLoading;
    private RecyclerView recyclerView;

    /**
     * Shared with MoviesAdapter by reference. A null entry marks the loading row appended by the
     * load-more callback.
     */
    private List<Film> albumList;

    private MoviesAdapter adapter;
    /**
     * The adapter's page counter as it stood at construction. A page-1 load resets the counter to
     * one past this value.
     */
    private int firstPage;

    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    private AdView adView;

    /**
     * Starts true, so the scroll listener may call adapter.setVisible(true) before onResume has
     * run. onPause clears it.
     */
    private boolean isResumed = true;

    public MoviesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_movies, container, false);

        context = getActivity();

        pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_featured);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        albumList = new ArrayList<>();

        adView = (AdView) view.findViewById(R.id.adView);

        // A premium session hides the banner. A non-premium session and no session both load one.
        UserSessionManager userSessionManager = new UserSessionManager(context);
        if(userSessionManager.getUserSession() != null){
            if(userSessionManager.getUserSession().isPremium()){
                adView.setVisibility(View.GONE);
            }else{
                AdHelper.displayBanner(context, TAG, adView);
            }
        }else{
            AdHelper.displayBanner(context, TAG, adView);
        }

        gridLayoutManager = new GridLayoutManager(context, 2);
        // Rows of view type 0 take one of the two columns, so those items sit two to a row, while
        // types 1, 2 and 3 span the full width. The lookup reads the adapter field, which is
        // assigned below before any layout happens.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch(adapter.getItemViewType(position)){
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 2:
                        return 2;
                    case 3:
                        return 2;
                }
                return -1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);

        // albumList is passed by reference, so every change made by getMovies and the load-more
        // callback is what the adapter shows once it is notified.
        adapter = new MoviesAdapter(context, albumList, R.layout.item_featured_landscape, R.layout.item_featured_portrait, recyclerView, 0, new OnRecyclerItemClickListener());
        firstPage = adapter.getCurrentPage();

        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pull-to-refresh is enabled only while item 0 is fully visible, so a downward
                // drag in the middle of the list scrolls instead of refreshing.
                swipeRefreshLayout.setEnabled(gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // The adapter is set visible only while the last visible row has view type 3 and
                // the fragment is resumed. Any other scroll state turns it off.
                if (adapter.getItemViewType(lastVisibleItemPosition) == 3 && isResumed)
                    adapter.setVisible(true);
                else
                    adapter.setVisible(false);
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page) {
                // The null goes in before the request starts, so the response handling for later
                // pages finds it as the last element to remove.
                albumList.add(null);
                // Posting defers the insert notification to a later pass of the main thread's
                // message loop, instead of sending it inside the current callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(albumList.size() - 1);
                    }
                });

                getMovies(page, false);
            }
        });

        // The first load uses the full-screen progress bar rather than the swipe spinner.
        getMovies(1, true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // A banner is requested again on every resume, after isResumed is set for the scroll
        // listener.
        AdHelper.displayBanner(context, TAG, adView);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onRefresh() {
        // A swipe reloads page 1 with the swipe spinner as the indicator, and the response
        // replaces the whole list.
        getMovies(1, false);
    }

    /**
     * Page 1 replaces albumList and any other page appends to it. With showProgress the
     * full-screen bar is the indicator; otherwise page 1 uses the swipe spinner and later pages
     * rely on the loading row. Each exit path (offline, empty body, parse exception, network
     * failure) clears the progress bar or swipe spinner it started.
     */
    private void getMovies(final int page, final boolean showProgress){
        // With no connection this stops any spinner the swipe gesture started, drops a later
        // page's placeholder row and returns before any other indicator is shown, so nothing is
        // left spinning.
        if (!Utils.isConnectingToInternet(context)) {
            swipeRefreshLayout.setRefreshing(false);
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            if (page > 1) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.removeLoadingRow();
                    }
                });
            }
            return;
        }

        if(showProgress){
            pbLoading.setVisibility(View.VISIBLE);
        }else{
            if(page == 1){
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        // A new Retrofit client with a Gson converter is built for each request against the domain
        // from AppConstants. The body is then read raw as a ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices webServices = retrofit.create(WebServices.class);

        Call call = webServices.getMovies("recently-added", page, getString(R.string.os), Utils.getUniqueDeviceId(context));

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody = (ResponseBody) response.body();
                // An empty body, for example on an error status, clears the indicator and, on
                // later pages, the placeholder row.
                if (response.body() == null) {
                    if(showProgress){
                        pbLoading.setVisibility(View.GONE);
                    }else{
                        if(page == 1){
                            swipeRefreshLayout.setRefreshing(false);
                        }else{
                            adapter.removeLoadingRow();
                        }
                    }
                    return;
                }

                try {
                    // Reads the body line by line and rejoins the lines with the platform line
                    // separator. The added whitespace does not change what JSONObject parses.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));

                    StringBuilder out = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }

                    if(AppConstants.DEBUG)Log.i("=> ", ""+out.toString());

                    JSONObject responseBodyObject = new JSONObject(out.toString());

                    if(AppConstants.DEBUG)Log.i("=> ", ""+responseBodyObject.toString());

                    // A response without a films array throws JSONException. That skips the list
                    // update, but control still reaches the indicator cleanup after the catch.
                    JSONArray arrMovies = responseBodyObject.getJSONArray("films");

                    // After clear() on page 1 the size check below is false, so no row is removed
                    // there. The cleared items are reported here.
                    if(page == 1){
                        albumList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // On later pages the last element is the null loading row, and notifying at
                    // the new size reports the same slot. For example, 20 films plus the null make
                    // 21 entries, so index 20 is removed and position 20 is reported.
                    if(albumList.size()>0) {
                        albumList.remove(albumList.size() - 1);
                        adapter.notifyItemRemoved(albumList.size());
                    }

                    // An empty films array leaves the page counter, the loading flag and the
                    // threshold unchanged.
                    if(arrMovies.length() != 0) {
                        Film film;
                        for (int i = 0; i < arrMovies.length(); i++) {
                            film = new Film();
                            film.encode(arrMovies.getJSONObject(i));
                            albumList.add(film);
                        }
                        adapter.notifyDataSetChanged();
                        adapter.setLoading(false);
                        // Page 1 resets the counter to firstPage + 1; any other page advances it
                        // by one. If firstPage were 1, a refresh sets it to 2, and later loads
                        // move it to 3, 4 and so on.
                        adapter.setCurrentPage(page == 1 ? firstPage + 1 : adapter.getCurrentPage() + 1);
                        // The response's results count becomes the adapter's visible threshold.
                        adapter.setVisibleThreshold(responseBodyObject.getInt("results"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs after success and after a caught exception alike. Later pages started no
                // spinner, so there is nothing to stop here for them.
                if(showProgress){
                    pbLoading.setVisibility(View.GONE);
                }else{
                    if(page == 1){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                if(showProgress){
                    pbLoading.setVisibility(View.GONE);
                }else{
                    if(page == 1){
                        swipeRefreshLayout.setRefreshing(false);
                    }else{
                        adapter.removeLoadingRow();
                    }
                }
            }
        });

    }

    /**
     * With ad flag 0, a premium session opens MovieDetailActivity with the film. A non-premium
     * session opens SettingsActivity with the pay extra when the film has no trailer, and an
     * interstitial otherwise. No session opens AuthenticationActivity. Any other ad flag shows an
     * interstitial.
     */
    private class OnRecyclerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(View view, int position) {
            Film movie = albumList.get(position);

            if(movie.getAdEnabled() == 0) {
                UserSessionManager userSessionManager = new UserSessionManager(context);
                Intent intent = null;
                if (userSessionManager.getUserSession() != null) {
                    if (userSessionManager.getUserSession().isPremium()) {
                        intent = new Intent(context, MovieDetailActivity.class);
                        intent.putExtra("film", (Parcelable) albumList.get(position));
                    } else {
                        if(!albumList.get(position).getHasTrailer()) {
                            intent = new Intent(context, SettingsActivity.class);
                            intent.putExtra("pay", "pay");
                        }else{
                            intent = null;
                            AdHelper.displayInterstitial(getActivity(), albumList.get(position), true);
                        }
                    }
                } else {
                    intent = new Intent(context, AuthenticationActivity.class);
                }

                // intent stays null in the interstitial case, so no activity is started there.
                if(intent != null) {
                    startActivity(intent);
                }
            }else{
                AdHelper.displayInterstitial(getActivity(), albumList.get(position), true);
            }
        }
    }

}
