/*
 * Builds a contact page from an XML preference resource and hands both of its buttons off to other
 * apps. The tech-support button opens a chooser for a mail intent addressed to support. The help
 * button opens a chooser for the help web page and then always shows a toast with the same
 * address.
 */
package com.velrinia.tv.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.velrinia.tv.R;

public class ContactPreferenceFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.contactpreferences);
		// findPreference returns null when no preference has the key, so these keys must match the
		// ones in R.xml.contactpreferences or onCreate fails here.
		findPreference("buttonTechSupport").setOnPreferenceClickListener(mMailTechSupport);
		findPreference("buttonHelp").setOnPreferenceClickListener(mHelp);

	}
	private Preference.OnPreferenceClickListener mMailTechSupport =  new Preference.OnPreferenceClickListener() {
		@Override 
	    public boolean onPreferenceClick(Preference preference) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type limits the chooser to apps that handle mail messages instead
			// of every app that accepts ACTION_SEND.
			i.setType("message/rfc822");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@streamco.example"});
			try {
			    startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (android.content.ActivityNotFoundException ex) {
			    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			// Returning false leaves the click unmarked as handled, so the preference's default
			// click handling still runs.
			return false;
		}
	};
	private Preference.OnPreferenceClickListener mHelp =  new Preference.OnPreferenceClickListener() {
		@Override 
	    public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.streamco.example/help"));
			
			try{
				startActivity(Intent.createChooser(intent, "Visit help pages..."));
			}catch (ActivityNotFoundException ex){

			}
			// This toast runs after the try whether or not a browser was found, because the catch
			// is empty, so a device with no browser still shows the help address.
			Toast.makeText(getActivity(), "Visit http://www.streamco.example/help for additional help", Toast.LENGTH_LONG).show();
			return false;
		}
	};
	
}
