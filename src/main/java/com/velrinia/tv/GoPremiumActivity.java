/*
 * Offers Continue and Cancel for a premium upgrade and sends Continue to login for anonymous users
 * or to card entry otherwise. It reports RESULT_CANCELED unless a child activity returns
 * RESULT_OK, in which case it passes RESULT_OK back and finishes.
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

import com.velrinia.tv.model.User;
import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Enter Go Premium Activity
 */
public class GoPremiumActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default result is set first so that leaving through Cancel or Back reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        Slide slide = new Slide(Gravity.BOTTOM);
        getWindow().setEnterTransition(slide);
        getWindow().setExitTransition(slide);

        setContentView(R.layout.activity_go_premium);

        // Set list view
        String[] content = new String[]{getString(R.string.continuea), getString(R.string.cancel)};
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, content);
        ListView lvOptions = (ListView) findViewById(R.id.lvOptions);
        lvOptions.setAdapter(adapter);

        final ImageView thumb = (ImageView) findViewById(R.id.ivThumb);

        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 1 is Cancel; the only other row, 0, continues.
                if (position == 1) {
                    finish();
                } else {

                    Intent intent;
                    if (User.isAnonymous()) {
                        intent = new Intent(GoPremiumActivity.this, LoginActivity.class);
                    } else {
                        intent = new Intent(GoPremiumActivity.this, CreditCardActivity.class);
                    }

                    ActivityOptions options =
                            ActivityOptions.makeSceneTransitionAnimation(GoPremiumActivity.this, thumb, "thumb");
                    // The request code is the row position, so it is always 0 here;
                    // onActivityResult does not check it.
                    startActivityForResult(intent, position, options.toBundle());
                }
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
        // Only RESULT_OK closes this screen and forwards success; any other result leaves it open
        // so the user can choose again.
        if (resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
