/*
 * Lets the user pick a sign-in method from three rows, changing the thumbnail image as the D-pad
 * selection moves and opening a sign-up or Google login screen on click. The thumbnail is the
 * shared element for the transition, and a RESULT_OK from the opened screen closes this one.
 */
package com.velrinia.tv;

import android.app.Activity;
import android.app.ActivityOptions;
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

/**
 * Never calls setResult, so whoever started it receives the platform default RESULT_CANCELED when
 * it finishes.
 */
public class LoginActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Row order here must match both the click handler and the thumbnail switch: 0 VELRINIA, 1
        // Facebook, 2 Google.
        String[] content = new String[]{getString(R.string.option_VELRINIA),
                getString(R.string.option_Facebook),
                getString(R.string.option_Google)};

        // Requested before setContentView, as the platform requires for window features.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        Slide slide = new Slide(Gravity.BOTTOM);
        getWindow().setEnterTransition(slide);
        getWindow().setExitTransition(slide);

        setContentView(R.layout.activity_login);

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, content);
        ListView lvOptions = (ListView) findViewById(R.id.lvOptions);
        lvOptions.setAdapter(adapter);

        final ImageView thumb = (ImageView) findViewById(R.id.ivThumb);

        // Handle Selection
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // Row 0 opens the VELRINIA login; both other rows, including the Facebook row, open
                // the Google login screen.
                if (position == 0) {
                    intent = new Intent(LoginActivity.this, SignUpVELRINIAActivity.class);
                } else {
                    intent = new Intent(LoginActivity.this, LoginGoogleActivity.class);
                }

                ActivityOptions options =
                        ActivityOptions.makeSceneTransitionAnimation(LoginActivity.this, thumb, "thumb");
                // Every choice uses request code 1, and onActivityResult does not check it.
                startActivityForResult(intent, 1, options.toBundle());
            }
        });

        // Change Image on focus
        lvOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // Selection follows D-pad focus rather than clicks, so the image previews a row
                // before it is chosen; positions outside 0 to 2 leave the image as it is.
                switch (position) {
                    case 0:
                        thumb.setImageResource(R.drawable.login_velrinia);
                        break;

                    case 1:
                        thumb.setImageResource(R.drawable.login_facebook);
                        break;

                    case 2:
                        thumb.setImageResource(R.drawable.login_google_plus);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Obtain the shared Tracker instance.
        VELRINIAApp application = (VELRINIAApp) getApplication();
        application.getTracker(VELRINIAApp.TrackerName.APP_TRACKER);
    }

    /**
     * On Start
     */
    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * On Stop
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * On Activity Results
     *
     * @param requestCode Request
     * @param resultCode  Return Code
     * @param data        Data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful child closes the chooser; backing out of a login screen returns here
        // to pick again.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
