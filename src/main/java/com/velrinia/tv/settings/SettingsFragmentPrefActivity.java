/*
 * Hosts the settings headers loaded from R.xml.settingsheader. onCreate locks the screen to
 * portrait unless the device has a large or xlarge screen. Each time the activity resumes, it
 * closes itself if the cached name is "false" or missing.
 */
package com.velrinia.tv.settings;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velrinia.tv.R;

import java.util.List;

public class SettingsFragmentPrefActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// screenLayout packs several fields, so it is masked down to its size bits before the
		// comparison; only small and normal screens (and undefined sizes) are locked to portrait.
		if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				!= Configuration.SCREENLAYOUT_SIZE_XLARGE) && ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				!= Configuration.SCREENLAYOUT_SIZE_LARGE)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences settings = getSharedPreferences("VELRINIAPrefs", 0);
        // The default is also "false", so a missing name closes the screen the same way as a
        // stored "false". The check sits in onResume, so it runs again whenever the user comes
        // back to this screen.
        if("false".equals(settings.getString("name", "false"))){
        	this.finish();
        }
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		// The header XML defines the list of settings sections shown on this screen.
		loadHeadersFromResource(R.xml.settingsheader, target);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
