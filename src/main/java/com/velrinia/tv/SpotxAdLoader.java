/*
 * Loads a group of video ads for one film on a background thread, tagging the request with the
 * film's title, id, run time and genre plus fixed device and app values. The callback gets
 * adLoadingStarted before the work begins and adLoadingFinished after it ends. AsyncTask runs both
 * callbacks on the main thread. The group passed to adLoadingFinished is null whenever building
 * the request, loading or the timeout fails, because every exception is caught and logged.
 */
package com.velrinia.tv;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.utils.Utils;
import com.google.android.gms.ads.AdLoader;
import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAdBuilder;
import com.brarevio.v3.SpotXAdGroup;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class SpotxAdLoader extends AsyncTask<Void, Void, SpotXAdGroup> {

    private final String _channelId;
    private final int    _count;
    private final long   _timeout;
    private final Callback _callback;
    private final Film _mFilm;

    /**
     * timeout is in seconds, as used with TimeUnit.SECONDS below; count is the number of ads
     * requested from loadWithCount.
     */
    public SpotxAdLoader(Film mFilm, String channelId, int count, long timeout, @NonNull Callback callback) {
        _channelId = channelId;
        _count = count;
        _timeout = timeout;
        _callback = callback;
        _mFilm = mFilm;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        _callback.adLoadingStarted();
    }

    @Override
    protected void onPostExecute(SpotXAdGroup group) {
        super.onPostExecute(group);
        _callback.adLoadingFinished(group);
    }

    @Override
    protected SpotXAdGroup doInBackground(Void... params) {
        SpotXAdGroup adGroup = null;

        SpotXAdBuilder builder = SpotX.newAdBuilder(_channelId);

        try {
            String mString = _mFilm.getTitle();
            // spaces in the title are sent as %20
            String newString = mString.replace(" ", "%20");
            Log.d("MOVIE_TITLE", newString);
            builder.param("token[video_title]", newString);
            builder.param("token[media_id]", _mFilm.getId());
            builder.param("token[content_length]", _mFilm.getRunTime());
            builder.param("token[ctv_type]","androidtv");
            builder.param("custom[ctv_type]","androidtv");
            builder.param("token[device_type]", "androidtv");
            builder.param("custom[device_type]", "androidtv");

            builder.param("app[bundle]", 2.1316896E09F);
            builder.param("app[name]", 2.1316895E09F);
            builder.param("app[domain]", 2.1316897E09F);
            builder.param("device[devicetype]", "7");
            builder.param("device[make]", "Microsoft");
            builder.param("content[genre]", _mFilm.getGenre());
            builder.param("content[title]", _mFilm.getTitle());
            builder.param("ip_addr", Utils.getIPAddress(true));
            // get blocks this background thread for up to _timeout seconds; a timeout throws, and
            // the catch below leaves adGroup null.
            adGroup = builder.loadWithCount(_count).get(_timeout, TimeUnit.SECONDS);
        }
        catch(Exception ex) {
            // The log tag is the simple name of AdLoader, not of this class.
            Log.e(AdLoader.class.getSimpleName(), "Unable to load SpotX Ad", ex);
        }

        return adGroup;
    }

    /**
     * Implemented by the caller; both methods run on the main thread.
     */
    public interface Callback {
        void adLoadingFinished(@Nullable SpotXAdGroup adGroup);
        void adLoadingStarted();
    }

}
