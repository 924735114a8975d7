/*
 * Shows a two-column grid of films loaded from the playlist web service, with pull-to-refresh and
 * a banner ad that is hidden for premium users. onCreateView wires the views, the span lookup and
 * the scroll listener around albumList, the same list the adapter renders. onResume starts a load
 * with the centre progress bar, and onRefresh starts one with the swipe spinner. getPlayList
 * clears and refills albumList from the response's "films" array, and every exit path stops
 * whichever indicator its showProgress flag started. OnRecyclerItemClickListener routes taps by
 * the film's ad flag, the user session and premium status.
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
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.AuthenticationActivity;
import com.velrinia.tv.activities.MovieDetailActivity;
import com.velrinia.tv.activities.SettingsActivity;
import com.velrinia.tv.adapters.PlaylistAdapter;
import com.velrinia.tv.interfaces.OnItemClickListener;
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

public class PlaylistFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Used as the log tag and passed to AdHelper as the banner's identifier.
     */
    private String TAG = "PlaylistFragment";
    private Context context;
    private RecyclerView recyclerView;
    private PlaylistAdapter adapter;
    /**
     * The adapter keeps this same instance, so loads mutate it in place with clear/add followed by
     * notifyDataSetChanged rather than replacing it.
     */
    private List<Film> albumList;
    private ProgressBar pbLoading;
    private TextView tvMsg;
    private AdView adView;
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    public PlaylistFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_movies, container, false);
        context = getActivity();
        pbLoading = (ProgressBar) rootView.findViewById(R.id.pb_loading);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_featured);
        tvMsg = (TextView) rootView.findViewById(R.id.tv_msg);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Created before the adapter is constructed below so that the adapter receives this
        // reference.
        albumList = new ArrayList<>();
        adView = (AdView) rootView.findViewById(R.id.adView);


        // The banner is hidden only for a logged-in premium user; with no session, or a
        // non-premium one, it is displayed.
        UserSessionManager sessionManager = new UserSessionManager(context);
        if (sessionManager.getUserSession() != null) {
            if (sessionManager.getUserSession().isPremium()) {
                adView.setVisibility(View.GONE);
            } else {
                AdHelper.displayBanner(context, TAG, adView);
            }
        } else {
            AdHelper.displayBanner(context, TAG, adView);
        }


        // Two spans per row: the lookup gives view type 0 one span, so two such items share a row,
        // and view type 1 both spans, so it fills the row.
        gridLayoutManager = new GridLayoutManager(context, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                }
                return -1;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new PlaylistAdapter(context, albumList, R.layout.item_featured_landscape, R.layout.item_featured_portrait, new OnRecyclerItemClickListener());
        MarginDecorationEqual decoration = new MarginDecorationEqual(context);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                /**
                 * Enable SwipeRefreshLayout only when First item in RecyclerView is visible
                 */
                swipeRefreshLayout.setEnabled(gridLayoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                // Re-evaluated on every scroll: the adapter is told it is visible only while the
                // last visible item has view type 2 and the fragment has not been paused;
                // otherwise it is set invisible.
                if (adapter.getItemViewType(((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()) == 2 && isResumed) {
                    adapter.setVisible(true);
                } else
                    adapter.setVisible(false);
            }
        });
        return rootView;
    }

    /**
     * Starts true; onPause clears it and onResume sets it again, so the scroll listener reports no
     * visibility while paused.
     */
    private boolean isResumed = true;

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        // The banner is paused along with the fragment; onResume displays it again through
        // AdHelper.
        adView.pause();
    }

    @Override
    public void onRefresh() {
        // The pull gesture reloads page 1 with showProgress false, so the swipe spinner, not the
        // centre bar, is the indicator that gets stopped.
        getPlayList(false, 1);
    }

    private class OnRecyclerItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            // With an ad flag of 0 the target depends on the session: premium opens the detail
            // screen with the film, non-premium without a trailer opens settings with a "pay"
            // extra, non-premium with a trailer shows an interstitial, and no session opens
            // authentication. Any other flag value shows an interstitial regardless of session.
            if (albumList.get(position).getAdEnabled() == 0) {

                // Stays null on the interstitial branch, so the null check below starts no
                // activity there.
                Intent intent = null;
                UserSessionManager sessionManager = new UserSessionManager(context);
                if (sessionManager.getUserSession() != null) {
                    if (sessionManager.getUserSession().isPremium()) {
                        intent = new Intent(context, MovieDetailActivity.class);
                        // The cast requires Film to be Parcelable for the extra to be attached.
                        intent.putExtra("film", (Parcelable) albumList.get(position));
                    } else {
                        if (!albumList.get(position).getHasTrailer()) {
                            intent = new Intent(context, SettingsActivity.class);
                            intent.putExtra("pay", "pay");
                        } else {
                            AdHelper.displayInterstitial(getActivity(), albumList.get(position), true);
                        }
                    }
                } else {
                    intent = new Intent(context, AuthenticationActivity.class);
                }

                if (intent != null)
                    startActivity(intent);
            } else {
                AdHelper.displayInterstitial(getActivity(), albumList.get(position), true);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        AdHelper.displayBanner(context, TAG, adView);
        // Every return to the foreground reloads page 1 and replaces the list, using the centre
        // progress bar.
        getPlayList(true, 1);
    }

    /**
     * showProgress picks the indicator: true uses pbLoading, false uses the swipe spinner. Each
     * callback branch checks the same flag to stop the matching one.
     */
    private void getPlayList(final boolean showProgress, int page) {

        // With no connection it returns before showing any progress; the swipe spinner started
        // by the gesture is stopped here.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            if (!showProgress) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        /**
         * Progress view determination
         */
        if (showProgress) {
            pbLoading.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setRefreshing(true);
        }

        // A new Retrofit instance is built per load against the configured API domain; the
        // response is still read as a raw ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WebServices service = retrofit.create(WebServices.class);
        // Sends the literal "playlist", the page, the OS string resource and the device id.
        Call<ResponseBody> call = service.getPlayList("playlist", page, getString(R.string.os), Utils.getUniqueDeviceId(context));
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody = (ResponseBody) response.body();
                // Retrofit leaves body() null for non-2xx responses; then only the indicator is
                // stopped and the current list is left as it was.
                if (response.body() == null) {
                    if (showProgress) {
                        pbLoading.setVisibility(View.GONE);
                    } else {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }

                try {
                    // Reads the whole body into one string, re-adding the line separator after
                    // each line, before parsing it as JSON.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }

                    if (AppConstants.DEBUG)
                        Log.i(TAG, "=> " + sb.toString());

                    JSONObject jsonObj = new JSONObject(sb.toString());

                    if (AppConstants.DEBUG)
                        Log.i(TAG, "=> " + jsonObj.toString());

                    // getJSONArray throws when "films" is missing; because that happens before
                    // clear(), the old list stays on screen.
                    JSONArray eventsArray = jsonObj.getJSONArray("films");
                    // The list is emptied and the adapter notified before refilling, so an empty
                    // response leaves an empty grid under the message.
                    albumList.clear();
                    adapter.notifyDataSetChanged();

                    if (eventsArray.length() != 0) {
                        tvMsg.setVisibility(View.GONE);
                        Film film;
                        for (int i = 0; i < eventsArray.length(); i++) {
                            film = new Film();
                            // Each array element is decoded into its own Film; for example, a
                            // three-element array yields three grid items in server order.
                            film.encode(eventsArray.getJSONObject(i));
                            albumList.add(film);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // The empty message is shown here and hidden again when a later load
                        // returns films.
                        tvMsg.setText(getString(R.string.error_playlist_empty));
                        tvMsg.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both a successful parse and a caught exception.
                if (showProgress) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A network failure stops the indicator and leaves the list and the message
                // unchanged.
                if (showProgress) {
                    pbLoading.setVisibility(View.GONE);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
