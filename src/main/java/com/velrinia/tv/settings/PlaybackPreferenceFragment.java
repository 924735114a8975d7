/*
 * Shows two playback toggles that mirror boolean flags in the VELRINIAPrefs file. onCreate sets
 * each button's title and summary from the stored flag. Each click reads the stored flag, writes
 * the opposite value, relabels the button, shows a short toast and commits. The labels are always
 * rebuilt from the stored flag and never from the current title, so they follow what is saved.
 */
package com.velrinia.tv.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.velrinia.tv.R;

/**
 * Playback settings page with two boolean toggles, enable_hls and enable_hd, both stored in
 * VELRINIAPrefs and defaulting to false.
 */
public class PlaybackPreferenceFragment extends PreferenceFragment {
	private Preference prefHLS, prefHD;
	private SharedPreferences settings;
	/**
	 * Reassigned to a new editor on every click, so each click commits only its own change.
	 */
	private SharedPreferences.Editor editor;
	private ProgressDialog dialog;
	private AlertDialog.Builder builder;
		@Override
		public void onCreate(Bundle savedInstanceState) {	
			super.onCreate(savedInstanceState);
			// Load the preferences from an XML resource
			addPreferencesFromResource(R.xml.playbackpreferences);
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(true);
			builder = new AlertDialog.Builder(getActivity());
		    settings = getActivity().getSharedPreferences("VELRINIAPrefs", 0);
		    prefHLS = findPreference("buttonHLS");
		    prefHLS.setOnPreferenceClickListener(mToggleHLS);
		    prefHD = findPreference("buttonHD");
		    prefHD.setOnPreferenceClickListener(mToggleHD);
		    // With no stored value the default false applies, so a first visit shows both toggles
		    // as disabled.
		    if(!settings.getBoolean("enable_hd", false)){
				prefHD.setTitle("HD Streams Disabled");
				prefHD.setSummary("Click to enable HD streaming");
			}else{
				prefHD.setTitle("HD Streams Enabled");
				prefHD.setSummary("Click to disable HD streaming");
			}
			
			if(!settings.getBoolean("enable_hls", false)){
				prefHLS.setTitle("HLS Disabled");
				prefHLS.setSummary("Click to enable HLS streaming");
			}else{
				prefHLS.setTitle("HLS Enabled");
				prefHLS.setSummary("Click to disable HLS streaming");
			}
		}
		
		private Preference.OnPreferenceClickListener mToggleHLS =  new Preference.OnPreferenceClickListener() {
			@Override 
		    public boolean onPreferenceClick(Preference preference) {
				editor = settings.edit();
				// A stored false (or a missing key) becomes true with the Enabled label; a stored
				// true becomes false with the Disabled label.
				if(!settings.getBoolean("enable_hls", false)){
					editor.putBoolean("enable_hls", true);
					prefHLS.setTitle("HLS Enabled");
					prefHLS.setSummary("Click to disable HLS streaming");
					showMessage("HLS Enabled");
				}else{
					editor.putBoolean("enable_hls", false);
					prefHLS.setTitle("HLS Disabled");
					prefHLS.setSummary("Click to enable HLS streaming");	
					showMessage("HLS Disabled");
				}
				// commit writes synchronously, so the next click reads the value that was just
				// saved.
				editor.commit();
				return false;
			}
		};
		
		private Preference.OnPreferenceClickListener mToggleHD =  new Preference.OnPreferenceClickListener() {
			@Override 
		    public boolean onPreferenceClick(Preference preference) {
				editor = settings.edit();
				// Same flip as the HLS toggle, applied to the enable_hd key and the HD labels.
				if(!settings.getBoolean("enable_hd", false)){
					editor.putBoolean("enable_hd", true);
					prefHD.setTitle("HD Streams Enabled");
					prefHD.setSummary("Click to disable HD streaming");
					showMessage("HD Enabled");
				}else{
					editor.putBoolean("enable_hd", false);
					prefHD.setTitle("HD Streams Disabled");
					prefHD.setSummary("Click to enable HD streaming");	
					showMessage("HD Disabled");
				}
				editor.commit();
				return false;
			}
		};
		
		/**
		 * A short toast, so quick repeated toggles do not leave long messages queued.
		 */
		private void showMessage(String message){
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
}
