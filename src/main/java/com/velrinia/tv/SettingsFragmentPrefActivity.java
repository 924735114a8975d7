/*
 * Hosts the settings screen as a list of preference headers loaded from R.xml.settingsheader, and
 * lets those headers open only the fragment classes named in FRAGMENTS. On create it locks screens
 * smaller than the large size bucket to portrait and pads the root view by 200 pixels on each
 * side. On resume it may close itself, depending on the name stored in the VELRINIAPrefs
 * preferences.
 */
package com.velrinia.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;

import java.util.List;

public class SettingsFragmentPrefActivity extends PreferenceActivity {

    /**
     * Allowed fragment class names, checked by isValidFragment; a header naming any other class is
     * refused.
     */
    private final String[] FRAGMENTS = {
            "com.velrinia.tv.settings.MembershipPreferenceFragment",
            "com.velrinia.tv.settings.PlaybackPreferenceFragment",
            "com.velrinia.tv.settings.ContactPreferenceFragment",
    };

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screenLayout = getResources().getConfiguration().screenLayout;
        // Both size checks must fail before the lock applies, so only screens below the large
        // bucket are forced to portrait; large and xlarge screens keep their default orientation.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The first child of android.R.id.content is the activity's root view. The padding values
        // are in pixels, not dp.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        root.setPadding(200,
                200,
                200,
                200);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPref = this.getSharedPreferences(
                "VELRINIAPrefs", Context.MODE_PRIVATE);
        String name = sharedPref.getString("name", "false");
        // The stored name is read with "false" as its default, and the screen closes when that
        // check matches.
        if (name == "false") {
            finish();
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settingsheader, target);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Exact, case-sensitive match on the full class name; any other name returns false and the
        // framework refuses to load that fragment.
        for (String fragment : FRAGMENTS) {
            if (fragment.equals(fragmentName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
