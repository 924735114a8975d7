/*
 * Lists genres one per row and opens GenreActivity for the tapped one, with a banner ad for anyone
 * who is not a premium user. onCreateView sets up the banner from the session, builds the list and
 * its adapter over genreList, and calls getGenreList with the centre progress bar. onRefresh calls
 * getGenreList again with the swipe spinner. The Retrofit callback replaces genreList from the
 * "items" array and notifies the adapter, and each exit path clears whichever indicator was shown.
 * A scroll listener allows pull-to-refresh only when the first item is fully visible.
 */
package com.velrinia.tv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.velrinia.tv.activities.GenreActivity;
import com.velrinia.tv.adapters.GenreAdapter;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.model.Genre;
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

/**
 * 风格
 */

public class GenresFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private List<Genre> genreList;
    private RecyclerView recyclerView;
    private GenreAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar pbLoading;
    private AdView mAdView;
    /**
     * Used both as the log tag and as the tag passed to AdHelper.displayBanner.
     */
    private String TAG = "GenresFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment", TAG);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_genres, container, false);
        context = getActivity();

        pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);

        mAdView = (AdView) view.findViewById(R.id.adView);

        UserSessionManager session = new UserSessionManager(context);

        // Only a logged-in premium user has the banner hidden; non-premium users and users without
        // a session get it.
        if (session.getUserSession() != null) {
            if (session.getUserSession().isPremium()) {
                mAdView.setVisibility(View.GONE);
            } else {
                AdHelper.displayBanner(context, TAG, mAdView);
            }
        } else {
            AdHelper.displayBanner(context, TAG, mAdView);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_genre);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // A single column, so each genre takes a full row.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);

        genreList = new ArrayList<Genre>();
        // The adapter shares genreList, so refilling the list in place and calling
        // notifyDataSetChanged updates the screen.
        adapter = new GenreAdapter(context, genreList, R.layout.item_genre, new OnRecyclerItemClickListener());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int first = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                // Pull-to-refresh stays disabled until the first row is fully visible again.
                swipeRefreshLayout.setEnabled(first == 0);
            }
        });

        // The initial load uses the centre progress bar rather than the swipe spinner.
        getGenreList(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, without the premium check made in onCreateView.
        AdHelper.displayBanner(context, TAG, mAdView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        getGenreList(false);
    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(View view, int pos) {

            // Interstitial Ad callback
            AdHelper.displayInterstitial(getActivity(), null, false);

            // The genre screen starts right after the interstitial call, with the tapped genre's
            // name and url as extras.
            Intent intent = new Intent(context, GenreActivity.class);
            intent.putExtra("genreTitle", genreList.get(pos).getName());
            intent.putExtra("genreUrl", genreList.get(pos).getUrl());
            startActivity(intent);
        }
    }

    /**
     * Get genre list from server
     */
    private void getGenreList(final boolean showProgress) {

        // When offline, a dialog is shown, no progress indicator is turned on, and the spinner a
        // pull-to-refresh started on its own is cleared.
        if (!Utils.isConnectingToInternet(context)) {
            swipeRefreshLayout.setRefreshing(false);
            Utils.showDialog(context, this.getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        // showProgress picks the indicator, and each callback path below clears the same one.
        if (showProgress) {
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices service = retrofit.create(WebServices.class);
        Call<ResponseBody> call =
                service.getGenre(getString(R.string.os), Utils.getUniqueDeviceId(context));

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response res) {

                ResponseBody body = (ResponseBody) res.body();

                // A null body clears the indicator and keeps the genres already shown.
                if (res.body() == null) {

                    if (showProgress) {
                        pbLoading.setVisibility(View.GONE);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(body.byteStream()));
                    StringBuilder out = new StringBuilder();
                    String newLine = System.getProperty("line.separator");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line);
                        out.append(newLine);
                    }

                    if (AppConstants.DEBUG) {
                        Log.i(TAG, "=> " + out.toString());
                    }

                    // Convert server response string to a JSONObject
                    JSONObject responseObj = new JSONObject(out.toString());
                    if (AppConstants.DEBUG) {
                        Log.i(TAG, "=> " + responseObj.toString());
                    }
                    // Genres come from the "items" key. A missing key throws, and the catch below
                    // keeps the old list.
                    JSONArray jsonArray = responseObj.getJSONArray("items");
                    // Only a non-empty array clears and replaces the list; an empty one leaves it
                    // unchanged.
                    if (jsonArray.length() != 0) {

                        genreList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject genreObj = jsonArray.getJSONObject(i);
                            Genre genre = new Genre();

                            // A missing name or url key leaves that field unset on the Genre,
                            // which is still added.
                            if (genreObj.has("name")) {
                                genre.setName(genreObj.getString("name"));
                            }
                            if (genreObj.has("url")) {
                                genre.setUrl(genreObj.getString("url"));
                            }

                            genreList.add(genre);
                        }

                        // Notify adapter to refresh the list
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // This runs after the try/catch, so the indicator is cleared even when parsing
                // failed.
                if (showProgress) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A failed request only clears the indicator and leaves the list as it was.
                if (showProgress) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
