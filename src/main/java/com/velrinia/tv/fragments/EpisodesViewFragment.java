/*
 * Shows the episode list for one film passed in the fragment arguments under "filmData", and
 * reports taps to the host activity. onAttach stores the activity as the
 * OnEpisodeSelectedListener, and onCreateView reads the film and starts getEpisodes. The
 * asynchronous Retrofit callback later fills the list view from the "films" JSON array, sizes it
 * to its rows and installs mPlayEpisode. A tap updates the "Playing episode" label and hands the
 * chosen Film to the listener. The listener field, the inflated view and the list view are shared
 * between the lifecycle methods and the network callback.
 */
package com.velrinia.tv.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.adapters.EpisodesAdapter;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class EpisodesViewFragment extends Fragment {

    /**
     * Assigned only inside the network callback, so it stays null until episodes arrive.
     * mPlayEpisode reads it safely because that click listener is attached to it in the same step.
     */
    private ListView episodes;
    public static final String PREFS_NAME = "VELRINIAPrefs";
    private TextView episodePlaying;
    private ProgressDialog dialog;
    private View view;
    private Bundle filmData;
    private String episode;
    private Context context;
    private SharedPreferences settings;
    private Film film;

    // Interface
    OnEpisodeSelectedListener mCallback;

    /**
     * A tap is passed on to the hosting activity, which onAttach takes as the listener.
     */
    public interface OnEpisodeSelectedListener{
        /**
         * Receives the episode Film built from the server JSON, after the playing label already
         * shows its episode number.
         */
        public void onEpisodeSelected(Film film);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained across configuration changes, so it is rebuilt and
        // onCreateView requests the episodes again.
        setRetainInstance(false);
        // Stored once here for the connectivity check, API domain and device id used in
        // getEpisodes.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_episodes, container, false);
        // Mode 0 is Context.MODE_PRIVATE.
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0);

        // The caller must have set arguments holding a Parcelable Film under "filmData".
        filmData = getArguments();
        film = filmData.getParcelable("filmData");

        if (film.getTitle() != null) {
            ((TextView) view.findViewById(R.id.movieTitleLabel)).setText(film.getTitle());
        }

        // Initialize displaying of first episode
        this.episodePlaying = (TextView) view.findViewById(R.id.episodePlaying);
        // The label assumes episode 1 plays first and changes only when a row is tapped.
        this.episodePlaying.setText("Playing episode 1");

        if(film != null){
            // The fetch is asynchronous, so the view is returned empty and the list fills in
            // later.
            getEpisodes(film.getId());
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnEpisodeSelectedListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mCallback = (OnEpisodeSelectedListener) activity;
    }

    private AdapterView.OnItemClickListener mPlayEpisode = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item at the tapped row is the Film that getEpisodes created for that position.
            Film film = (Film) episodes.getItemAtPosition(position);
            // With no listener the tap is ignored entirely, including the label update.
            if (mCallback != null) {
                episodePlaying.setText("Playing episode " + film.getEpisodeNo());
                mCallback.onEpisodeSelected(film);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Get episodes from server
     */
    private void getEpisodes(int filmId) {
        // When offline, a dialog is shown, no request is made and the list stays empty.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, this.getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        // A new Retrofit client is built for every call, against the domain that AppConstants
        // resolves for this context.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices service = retrofit.create(WebServices.class);
        Call<ResponseBody> call =
                service.getEpisodes(filmId, getString(R.string.os),
                                Utils.getUniqueDeviceId(context));

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response res) {
                ResponseBody body = (ResponseBody) res.body();

                // A null body, as Retrofit gives for a non-2xx response, ends the callback with
                // the list unfilled.
                if (res.body() == null) {
                    return;
                }

                try {
                    // Reads the whole body line by line and re-adds the platform line separator,
                    // so JSONObject gets the response text apart from line endings.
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
                    // getJSONArray throws if "films" is missing; the catch below only prints it,
                    // so the list stays empty.
                    JSONArray jsonArray = responseObj.getJSONArray("films");
                    // An empty array returns before the list view is touched, so no adapter or
                    // click listener is installed.
                    if (jsonArray.length() == 0) {
                        return;
                    }

                    ArrayList <Film> episodeList = new ArrayList<Film>();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj = jsonArray.getJSONObject(i);

                        Film episode = new Film();
                        // Each JSON object fills a new Film through encode, and the list keeps the
                        // array order.
                        episode.encode(obj);
                        episodeList.add(episode);
                    }

                    Log.v("Episodes", "Yes");
                    // Initialize List view
                    episodes = (ListView) view.findViewById(R.id.episodesList);

                    // Solution for the listview taking up the entire screen
                    Resources r = getResources();
                    // The height is 95 dp per episode, converted to pixels, so every row shows
                    // without the list filling the screen. For example, 4 episodes give 380 dp,
                    // which is 760 px at density 2.0.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, episodeList.size() * 95, r.getDisplayMetrics());
                    ViewGroup.LayoutParams params = episodes.getLayoutParams();
                    params.height = (int)px;

                    episodes.setLayoutParams(params);

                    // Initialize Adapter
                    EpisodesAdapter adapter = new EpisodesAdapter(getActivity().getBaseContext(), episodeList);

                    // Attach adapter to listView
                    episodes.setAdapter(adapter);

                    // Set on item click listener
                    episodes.setOnItemClickListener(mPlayEpisode);

                } catch (Exception ex) {
                    // Any read, JSON or view error is only printed, and nothing is shown to the
                    // user.
                    ex.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call call, Throwable t) {}
        });
    }
}
