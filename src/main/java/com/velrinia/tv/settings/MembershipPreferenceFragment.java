/*
 * Runs the account settings page: onCreate loads the preference XML, binds four buttons, sets
 * their states from the cached user fields, and builds a Google client that onStart connects and
 * onStop disconnects. Refreshing the account, a RESULT_OK from the upgrade screen and a confirmed
 * cancellation each call User.updateUser and then setButtonStates, so the buttons follow the
 * refreshed cache. Cancel and logout share one AlertDialog.Builder for their confirmations.
 * Unlinking shows the shared progress dialog, calls the server, and only on a positive reply
 * revokes Google sign-in, resets the user, disables the buttons and leaves the page.
 */
package com.velrinia.tv.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.velrinia.tv.VELRINIAApp;
import com.velrinia.tv.GoPremiumActivity;
import com.velrinia.tv.LoginActivity;
import com.velrinia.tv.R;
import com.velrinia.tv.model.User;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Account settings page. It reads the cached user fields from VELRINIAPrefs to enable or disable
 * the membership buttons, and keeps a Google Plus client so unlinking can also revoke Google
 * sign-in.
 */
public class MembershipPreferenceFragment extends PreferenceFragment implements
						GoogleApiClient.ConnectionCallbacks,
						GoogleApiClient.OnConnectionFailedListener{
	private Preference prefCancel, prefUpgrade, prefRefresh, prefLoginOut;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Progress dialog used by unLinkDevice; each reply path of that request dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * Shared by the cancel and logout confirmations; each click sets the message and both buttons
	 * again before create(), so the last dialog's settings never carry over.
	 */
	private AlertDialog.Builder builder;
	private GoogleApiClient mGoogleApiClient;
	private static final String TAG = "Membership Preferences";
	private Boolean googleLinked = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.membershippreferences);
		dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(true);
		builder = new AlertDialog.Builder(getActivity());
	    // Mode 0 is Context.MODE_PRIVATE; this is the same VELRINIAPrefs file the other settings
	    // screens read.
	    settings = getActivity().getSharedPreferences("VELRINIAPrefs", 0);
	    prefRefresh = findPreference("buttonRefresh");
	    prefRefresh.setOnPreferenceClickListener(mRefreshAccount);
	    prefUpgrade = findPreference("buttonUpgrade");
	    prefUpgrade.setOnPreferenceClickListener(mUpgradeAccount);
		prefCancel = findPreference("buttonMembership");
		prefCancel.setOnPreferenceClickListener(mCancelAccount);
		prefLoginOut = findPreference("buttonLoginOut");
		prefLoginOut.setOnPreferenceClickListener(mLoginOutAccount);
		
		// Must run after the four findPreference calls above, because setButtonStates uses all
		// four fields.
		this.setButtonStates();
		
		// Built on the application context and only connected in onStart, so googleUnlink can act
		// only while this page is started.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.addApi(Plus.API)
		.addScope(Plus.SCOPE_PLUS_LOGIN)
		.build();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	    // connect() is asynchronous, so the client may not be connected yet at stop; disconnect is
	    // called only when it is.
	    if(mGoogleApiClient.isConnected()){
	      mGoogleApiClient.disconnect();
	    }
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		googleLinked = true;
		Toast.makeText(getActivity(), "User is connected to Google Sign In!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is reopened at once so googleUnlink can still find the client
		// connected.
		mGoogleApiClient.connect();
	}
	
	/**
	 * Anonymous users get all four buttons disabled. Otherwise the login/logout button is left as
	 * it is, the refresh summary becomes the cached email, a colon and the plan name (or the
	 * refresh string when no plan name is stored), and upgrade and cancel are set from the cached
	 * subscriber and plan values.
	 */
	private void setButtonStates(){
	    // Anonymous users get all buttons disabled
		if(User.isAnonymous()){
			prefLoginOut.setEnabled(false);
			prefCancel.setEnabled(false);
			prefRefresh.setEnabled(false);
			prefUpgrade.setEnabled(false);

		}else{
			prefRefresh.setSummary(settings.getString("email", "") + ": " + 
					settings.getString("planName", getString(R.string.preferences_membership_refresh)));
			
			// Any nonzero subscriber value, including a negative one, disables upgrade; only 0 or
			// a missing key enables it.
			if(settings.getInt("subscriber", 0) != 0){
				prefUpgrade.setEnabled(false);
			}else{
				prefUpgrade.setEnabled(true);
			}
			
			// The plan is stored as a string and parsed here: "3" enables cancel, while "0", "-1"
			// or a missing key (default "0") disable it. A non-numeric value makes parseInt throw
			// NumberFormatException.
			if(Integer.parseInt(settings.getString("plan", "0")) <= 0){
				prefCancel.setEnabled(false);
			}else{
				prefCancel.setEnabled(true);				
			}
		}
	}
	
	private Preference.OnPreferenceClickListener mRefreshAccount =  new Preference.OnPreferenceClickListener() {
		@Override 
	    public boolean onPreferenceClick(Preference preference) {
			// The callback shows a toast and recomputes the button states once the update reports
			// complete, so the page reflects the refreshed cache.
			User.updateUser(true, new User.userUpdated(){

				@Override
				public void complete() {
					Log.v(TAG, "Update user completed after canceling");
					showMessage(getString(R.string.preferences_membership_refreshed));
					setButtonStates();
				}
			});
			return false;
		}
	};
	
	private Preference.OnPreferenceClickListener mUpgradeAccount =  new Preference.OnPreferenceClickListener() {
		@Override 
	    public boolean onPreferenceClick(Preference preference) {

			Intent launchIntent = new Intent(getActivity(), GoPremiumActivity.class);
		    // Show the activity
		    Bundle b = new Bundle();
		    // The result comes back through onActivityResult, which checks only the result code
		    // and ignores this request code.
		    startActivityForResult(launchIntent, 10);
			return false;
		}
	};
	
	private Preference.OnPreferenceClickListener mCancelAccount =  new Preference.OnPreferenceClickListener() {
		@Override 
	    public boolean onPreferenceClick(Preference preference) {
		    
			// Yes goes to cancelMembership; the negative button only closes the dialog, so nothing
			// is sent.
			builder.setMessage(getString(R.string.preferences_cancel_membership)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					cancelMembership();
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.create().show();
			
			return false;
		}
	};

	private Preference.OnPreferenceClickListener mLoginOutAccount =  new Preference.OnPreferenceClickListener() {
		@Override 
	    public boolean onPreferenceClick(Preference preference) {
			// The button's title selects the action: exactly "Login" opens the login screen, and
			// any other title asks before unlinking the device.
			if("Login".equals(prefLoginOut.getTitle())){
			    Intent intent = new Intent(getActivity(), LoginActivity.class);
			    startActivity(intent);
			}else{
				builder.setMessage(getString(R.string.preferences_logout)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					unLinkDevice();
				}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.create().show();
			}
			return false;
		}
	};
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity activity = this.getActivity(); 	
		// Only RESULT_OK triggers a refresh; backing out of the upgrade screen leaves the button
		// states as they were.
		if(resultCode == Activity.RESULT_OK) {
			// Do a user update and reset the menu items
			User.updateUser(true, new User.userUpdated(){
				@Override
				public void complete() {
					Log.v(TAG, "Update user completed after upgradeing");
					showMessage(getString(R.string.preferences_membership_upgraded));
					setButtonStates();
				}
			});
		}
	}
	
	/**
	 * GETs the unlink URL with no parameters. A reply whose "items" object has status true clears
	 * the Facebook and Google links, resets the user, disables all four buttons and leaves the
	 * page. A reply without that closes the progress dialog silently, and a request failure offers
	 * retry or cancel.
	 */
	public void unLinkDevice(){
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		final Context c = getActivity().getApplicationContext();
		
		dialog.setMessage("Unlinking Device");
		dialog.show();
		
		VELRINIAClient.get(getString(R.string.url_unlink), null, new BIGSTARJSONResponse(){
			@Override
			public void onJSONSuccess(JSONObject response) {
				JSONObject items = response.optJSONObject("items");
				// optBoolean defaults to false, so both a missing "items" object and a missing
				// status field count as failure.
				if(items != null && items.optBoolean("status", false)){
					facebookUnlink();
					googleUnlink();
					User.reset();
					prefLoginOut.setEnabled(false);
					prefCancel.setEnabled(false);
					prefRefresh.setEnabled(false);
					prefUpgrade.setEnabled(false);
					Log.v(TAG, "Success!!!!");
					dialog.dismiss();
					// The progress dialog is dismissed before the page is left, so it is not left
					// showing over the previous screen.
					finishFragment();
				}else{
					dialog.dismiss();
				}
			}
			@Override
	        public void onFailure(String errorMessage) {
				dialog.dismiss();
				alertbox.setMessage(getString(R.string.server_error_unlink));
				alertbox.setPositiveButton(getString(R.string.server_error_retry),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //Retry
                        dialog.show();
                        // Retry re-enters unLinkDevice, which builds a new alert builder and sends
                        // a new request; nothing limits how many times this can repeat.
                        unLinkDevice();
                    }
                });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //Cancel
                    	return;
                    }
                });
                alertbox.show();
	        }
		});
	}
	
	private void facebookUnlink(){
	}
	
	/**
	 * Leaves the page through the activity's back handling, the same as the user pressing back.
	 */
	private void finishFragment(){
	    getActivity().onBackPressed();
	}
	
	private void showMessage(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only acts while connected. It clears the default account, then revokes access. The revoke
	 * callback reconnects, so the client stays usable after the account is removed.
	 */
	private void googleUnlink(){
		// When the client is not connected this does nothing, and the unlink still goes on to
		// reset the user.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
		    .setResultCallback(new ResultCallback<Status>() {
		      @Override
		      public void onResult(Status status) {
		        Log.e(TAG, "User access to google sign  revoked!");
		        mGoogleApiClient.connect();
		      }
		    });
		}
	}
	
	/**
	 * POSTs plan "0" to the membership URL. When "items" reports status true it sends the cancel
	 * analytics event, refreshes the user and updates the buttons. A server rejection shows the
	 * server's errorText (or the unknown-error string) in an OK dialog, and a request failure
	 * offers retry.
	 */
	public void cancelMembership(){
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		RequestParams params = new RequestParams();
		// After the refresh the cached plan should read 0, which by the rule in setButtonStates
		// disables the cancel button.
		params.add("plan", "0");
		VELRINIAClient.post(getString(R.string.url_update_membership), params, new BIGSTARJSONResponse(){
			@Override
			public void onJSONSuccess(JSONObject response) {
				Log.v(TAG, "Got Response: " + response.optString("status", "NA"));
				JSONObject items = response.optJSONObject("items");
				// As in unLinkDevice, a missing "items" object counts as failure.
				if(items != null && items.optBoolean("status", false)){
					Log.v(TAG, "Purchase success. Update user info");
					reportCancel();
					//Do user update
					User.updateUser(true, new User.userUpdated(){

						@Override
						public void complete() {
							Log.v(TAG, "Update user completed after canceling");
							showMessage(getString(R.string.membership_canceled));
							setButtonStates();
						}
					});
				}else{
					// With items {"status":false,"errorText":"Card declined"} the dialog shows
					// "Card declined". With no "items" object, or no errorText, it shows the
					// unknown-error string.
					String msg = items != null ? items.optString("errorText",getString(R.string.credit_error_unknown))
							: getString(R.string.credit_error_unknown);
					showError(msg);
				}
			}
			@Override
	        public void onFailure(String errorMessage) {
				//Report the failure
				alertbox.setMessage(getString(R.string.credit_error_unknown));
				alertbox.setPositiveButton(getString(R.string.server_error_retry),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //Retry
                    	cancelMembership();
                    }
                });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //Cancel
                    	return;
                    }
                });
                // Unlike unLinkDevice, this flow shows no progress dialog while the request is
                // running.
                alertbox.show();
	        }
		});
	}
	
	/**
	 * Uses a new local builder that hides the shared field, so showing an error does not change
	 * the cancel and logout confirmations.
	 */
	private void showError(String message){
		Log.v(TAG, "Error processing card: " + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.show();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The failure is only logged; while the client stays unconnected, googleUnlink skips the
		// Google revoke.
		Log.v(TAG, "Connecting to google failed");
	}
	
	/**
	 * Sends a "Canceled" event in the "VELRINIA Billing" category with a fixed Premium product at
	 * 4.99. The cast requires the application object to be VELRINIAApp, or it throws
	 * ClassCastException.
	 */
	private void reportCancel(){
	    Product cancel = new Product()
        .setName("Premium")
        .setPrice(4.99);
	    HitBuilders.EventBuilder cancelAction = new HitBuilders.EventBuilder()
		      .setCategory("VELRINIA Billing")
		      .setAction("Canceled") 
		      .addProduct(cancel);
		    // Send cancel action
	    VELRINIAApp appTracker = (VELRINIAApp) getActivity().getApplication();
	    Tracker t = appTracker.getTracker(VELRINIAApp.TrackerName.APP_TRACKER);
	    t.send(cancelAction.build());
	}
}
