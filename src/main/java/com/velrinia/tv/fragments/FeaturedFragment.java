/*
 * Shows featured films in a two-column grid with pull-to-refresh, and routes each tap by ad flag,
 * login and premium state. onCreateView builds the adapter over albumList and a span lookup that
 * gives view type 0 half the width and types 1 and 2 the full width. It then calls
 * getFeaturedMovies with the centre progress bar. The Retrofit callback rebuilds albumList from
 * the "films" array, with null entries inserted at two fixed points, and notifies the adapter. A
 * scroll listener allows pull-to-refresh only at the top, and tells the adapter whether a type 2
 * item is the last visible one while the isResumed flag kept by onResume and onPause is set.
 */
package com.velrinia.tv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.velrinia.tv.adapters.FeaturedAdapter;
import com.velrinia.tv.interfaces.OnItemClickListener;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.AdHelper;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.MarginDecorationEqual;
import com.velrinia.tv.utils.Utils;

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

public class FeaturedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context context;
    private RecyclerView recyclerView;
    private List<Film> albumList;
    private FeaturedAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar pbLoading;
    /**
     * Starts true, so the scroll check can pass before the first onResume; onPause clears it and
     * onResume sets it again.
     */
    private boolean isResumed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featured, container, false);
        context = getActivity();

        pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_featured);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // The adapter holds this same list, so the grid is updated by clearing and adding to it in
        // place and then calling notifyDataSetChanged.
        albumList = new ArrayList<Film>();
        adapter = new FeaturedAdapter(context, albumList, R.layout.item_featured_landscape,
                R.layout.item_featured_portrait, new OnRecyclerItemClickListener());

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {

                // In the 2-column grid, type 0 takes one span, so two such items share a row.
                // Types 1 and 2 take a full row, and any other type returns -1.
                switch (adapter.getItemViewType(i)) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 2:
                        return 2;
                    default:
                        return -1;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new MarginDecorationEqual(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Pull-to-refresh is allowed only when item 0 is fully visible, so a downward
                // swipe mid-list scrolls instead of refreshing.
                int first = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                swipeRefreshLayout.setEnabled(first == 0);

                // This local shadows the outer manager and is read from the RecyclerView passed to
                // the callback.
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int lastVisible = gridLayoutManager.findLastVisibleItemPosition();

                // The adapter is set visible only while a type 2 item is the last visible position
                // and the fragment is resumed. Every other scroll sets it invisible.
                if (adapter.getItemViewType(lastVisible) == 2 && isResumed) {
                    adapter.setVisible(true);
                } else {
                    adapter.setVisible(false);
                }
            }
        });

        // The first load uses the centre progress bar, while onRefresh reloads with the swipe
        // spinner.
        getFeaturedMovies(true);

        return view;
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

    @Override
    public void onRefresh() {
        getFeaturedMovies(false);
    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(View view, int pos) {

            // A getAdEnabled value of 0 takes the session path, and any other value shows an
            // interstitial for the film.
            if (albumList.get(pos).getAdEnabled() == 0) {
                Intent intent = null;

                // A new session manager is created per tap, so the current login state is read
                // each time.
                UserSessionManager session = new UserSessionManager(context);

                if (session.getUserSession() != null) {

                    if (session.getUserSession().isPremium()) {
                        // Premium users open the detail screen with the Film as a Parcelable
                        // extra.
                        intent = new Intent(context, MovieDetailActivity.class);
                        intent.putExtra("film", (Parcelable) albumList.get(pos));

                    } else {
                        // Non-premium users are sent to settings with the "pay" extra when the
                        // film has no trailer. With a trailer, an interstitial is shown and intent
                        // stays null.
                        if (!albumList.get(pos).getHasTrailer()) {
                            intent = new Intent(context, SettingsActivity.class);
                            intent.putExtra("pay", "pay");
                        } else {
                            // Display a trailer
                            AdHelper.displayInterstitial(getActivity(), albumList.get(pos), true);
                        }
                    }
                } else {
                    // A user with no session is sent to the authentication screen.
                    intent = new Intent(context, AuthenticationActivity.class);
                }

                // intent is null when the trailer interstitial branch ran, so no activity is
                // started then.
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                AdHelper.displayInterstitial(getActivity(), albumList.get(pos), true);
            }
        }
    }

    /**
     * Get featured movies on home slider
     */
    private void getFeaturedMovies(final boolean showProgress) {

        // When offline, the swipe spinner is cleared in case the user's pull started it, and
        // nothing is requested. The centre bar has not been shown yet at this point.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, this.getResources().getString(R.string.error_no_internet), "Okay");
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // showProgress picks which indicator to show, and every later exit clears that same one.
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
                service.getFeaturedMovies("40", "", getString(R.string.os),
                        Utils.getUniqueDeviceId(context));

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response res) {

                ResponseBody body = (ResponseBody) res.body();

                // A null body clears the indicator and keeps the current list.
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
                        Log.i("=> ", "" + out.toString());
                    }

                    // Convert server response string to a JSONObject
                    JSONObject responseObj = new JSONObject(out.toString());
                    if (AppConstants.DEBUG) {
                        Log.i("=> ", "" + responseObj.toString());
                    }
                    JSONArray jsonArray = responseObj.getJSONArray("films");
                    // Only a non-empty array replaces the list; an empty one leaves the previous
                    // films in place.
                    if (jsonArray.length() != 0) {

                        albumList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject filmJson = jsonArray.getJSONObject(i);

                            Film film = new Film();
                            film.encode(filmJson);

                            // A null slot is added before film 1 and before film 6, so the list is
                            // two entries longer than the array. For example, films F0..F7 become
                            // F0, null, F1..F5, null, F6, F7, with the nulls at positions 1 and 7.
                            if (i == 1) {
                                albumList.add(null);
                            } else if (i == 6) {
                                albumList.add(null);
                            }

                            albumList.add(film); // ADD ITEM TO THE LIST
                        }

                        // Notify adapter to refresh the list
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // This runs after the try/catch, so the indicator is cleared even when reading or
                // parsing threw.
                if (showProgress) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A failed request only clears the indicator, and the grid keeps its last
                // contents.
                if (showProgress) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
