/*
 * Loads a SpotX ad group for a film on a background thread and reports the start and result to a
 * caller-supplied callback. onPreExecute reports the start on the UI thread. doInBackground builds
 * a request tagged with the film's title, id, run time and share link, then blocks until the ads
 * arrive or the timeout passes. onPostExecute hands the group, or null on any failure, back on the
 * UI thread.
 */
package com.velrinia.tv.activities;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velrinia.tv.models.Film;
import com.google.android.gms.ads.AdLoader;
import com.brarevio.v3.SpotX;
import com.brarevio.v3.SpotXAdBuilder;
import com.brarevio.v3.SpotXAdGroup;

import java.util.concurrent.TimeUnit;

public class SpotxAdLoader extends AsyncTask<Void,Void,SpotXAdGroup>
{

    private final String _channelId;
    private final int    _count;
    /**
     * Maximum wait in seconds for the ad group, as used with TimeUnit.SECONDS below.
     */
    private final long   _timeout;

    private final Callback _callback;
    private final Film _mFilm;

    public SpotxAdLoader(Film _mFilm, String _channelId, final int _count, final long _timeout, @NonNull final Callback _callback)
    {
        this._channelId = _channelId;
        this._count = _count;
        this._timeout = _timeout;
        this._callback = _callback;
        this._mFilm = _mFilm;
    }

    @Override protected void onPreExecute()
    {
        super.onPreExecute();

        _callback.adLoadingStarted();
    }

    @Override protected void onPostExecute(final SpotXAdGroup group)
    {
        super.onPostExecute(group);

        _callback.adLoadingFinished(group);
    }

    @Override protected SpotXAdGroup doInBackground(Void... params)
    {
        final SpotXAdBuilder builder = SpotX.newAdBuilder(_channelId);

        try
        {
            // Spaces in the title are replaced with %20 before it is sent as the video_title
            // token; other characters are passed through unchanged.
            String title = _mFilm.getTitle().replaceAll(" ", "%20");
            Log.d("MOVIE_TITLE",title);

            builder.param("token[video_title]", title);
            builder.param("token[media_id]",_mFilm.getId());
            builder.param("token[device_type]","android");
            builder.param("custom[device_type]","android");
            builder.param("token[content_length]",_mFilm.getRunTime());
            builder.param("token[video_url]",_mFilm.getShareLink());

            // Requests _count ads and blocks this worker thread on the result; a timeout or load
            // error throws and is caught below.
            return builder.loadWithCount(_count).get(_timeout, TimeUnit.SECONDS);
        }
        catch(final Exception ex)
        {
            Log.e(AdLoader.class.getSimpleName(), "Unable to load SpotX Ad", ex);
            // Returning null makes onPostExecute report a failed load as a null group to the
            // callback.
            return null;
        }
    }

    /**
     * Both methods are invoked on the UI thread by AsyncTask: adLoadingStarted before the request
     * and adLoadingFinished after it, with a null group if loading failed.
     */
    public interface Callback
    {
        void adLoadingStarted();

        void adLoadingFinished(@Nullable final SpotXAdGroup adGroup);
    }
}
