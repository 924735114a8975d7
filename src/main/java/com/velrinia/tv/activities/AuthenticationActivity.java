package com.velrinia.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.velrinia.tv.R;
import com.velrinia.tv.fragments.LoginFragment;
import com.velrinia.tv.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AuthenticationActivity extends AppCompatActivity {

    /**
     * The tag is also used as the analytics event name.
     */
    private String TAG = "AuthenticationActivity";
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * @param savedInstanceState {@link Bundle} cointaining saved instance data
     * @description method executed on create action, called only once
     * @see Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that inflated views pick it up.
        Utils.onActivityCreateSetTheme(this);

        setContentView(R.layout.activity_authentication);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		/* Logging activity start time*/
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "onCreate");
        mFirebaseAnalytics.logEvent(TAG, params);

        //setup tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        //load initial screen
        replaceFragment(new LoginFragment(), null);
    }

    /**
     * @param fragment {@link Fragment}
     * @param bundle   {@link Bundle} data containing transformation data
     * @description replace fragment
     */
    public void replaceFragment(Fragment fragment, Bundle bundle) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (bundle != null)
            fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Every replacement is pushed on the back stack, including the first fragment. That is why
        // onBackPressed treats a depth of 1 as the root.
        fragmentTransaction.replace(R.id.content, fragment, fragment.getTag());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * @param requestCode {@link int}
     * @param resultCode  {@link int}
     * @param data        {@link Intent}
     * @description override method executed when another activity returns a response
     * @see Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //handle result for fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Results are forwarded only when the current fragment is a LoginFragment. Other
        // fragments never see them, and super is not called.
        if (fragment instanceof LoginFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @description method executed when back button is tapped
     * @see Activity
     */
    @Override
    public void onBackPressed() {

        Log.i("Called", "=> " + getSupportFragmentManager().getBackStackEntryCount());
        // At depth 1 or less, back closes the activity instead of popping to an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
