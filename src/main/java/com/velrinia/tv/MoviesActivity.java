/*
 * Shows the movies layout, logs an analytics event when created, and sends search requests to
 * SearchActivity.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MoviesActivity extends Activity {
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("method", "onCreate");
        // Logged on every onCreate, so recreating the activity, for example after a configuration
        // change, logs the event again.
        mFirebaseAnalytics.logEvent("MovieDetailScreen", bundle);
    }

    @Override
    public boolean onSearchRequested()
    {
        // Returning true reports the search request as handled after SearchActivity is started.
        startActivity(new Intent(this, SearchActivity.class));
        return true;
    }
}
