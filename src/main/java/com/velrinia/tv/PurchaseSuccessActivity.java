/*
 * Shows a purchase success screen that slides in from the bottom and offers a single continue
 * option. The result starts as RESULT_CANCELED and turns to RESULT_OK, followed by finish(), when
 * the option is clicked or when a child activity returns OK. Screen visibility is reported to
 * Google Analytics in onStart and onStop.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class PurchaseSuccessActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, so leaving by any path other than the continue option reports a cancel to the
        // caller.
        setResult(RESULT_CANCELED);

        // Window features must be requested before setContentView(), otherwise the platform throws
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        Slide slideTransition = new Slide(Gravity.BOTTOM);
        getWindow().setEnterTransition(slideTransition);
        getWindow().setExitTransition(slideTransition);

        setContentView(R.layout.activity_purchase_success);

        // A one-entry list, so the click handler ignores position and treats any click as
        // continue.
        String[] options = new String[] { getString(R.string.continuea) };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_expandable_list_item_1, options);
        ListView lvOptions = (ListView) findViewById(R.id.lvOptions);
        lvOptions.setAdapter(adapter);
        ImageView ivThumb = (ImageView) findViewById(R.id.ivThumb);

        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // RESULT_OK replaces the RESULT_CANCELED set in onCreate before the activity
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        });

        // Obtain the shared Tracker instance.
        VELRINIAApp application = (VELRINIAApp) getApplication();
        application.getTracker(VELRINIAApp.TrackerName.APP_TRACKER);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees when the screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result code leaves this screen open and keeps its current result.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
