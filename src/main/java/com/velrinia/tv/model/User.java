/*
 * Keeps the current user's profile in a private SharedPreferences file and refreshes it from the
 * server. All state is static: init stores the Context, and initSettings opens the preferences
 * file only once a Context exists, so init must run before the getters, updateUser or reset can
 * work. updateUser posts to the user URL through VELRINIAClient. On success it either writes the
 * guest values or copies the server's profile fields into preferences, then runs an optional
 * callback. On failure it shows a dialog that can retry.
 */
package com.velrinia.tv.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.velrinia.tv.R;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;

import java.io.Serializable;

import org.json.JSONObject;

public class User implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Name of the preferences file opened with mode 0 (private) by both initSettings and reset.
	 */
	public static final String PREFS_NAME="VELRINIAPrefs";
	private static boolean anonymous;
	
	private static SharedPreferences settings;
	/**
	 * Set by init; used to open preferences, resolve string resources and build the failure
	 * dialog.
	 */
	private static Context context;
	
	private static final String TAG = "User Object";
	
	public static String getUserId() {
    	if (settings == null) {
    		initSettings();
    	}
		// Returns "0" when no id has been stored; the guest branch of updateUser stores "false"
		// instead.
		return settings.getString("user_id", "0");	
	}
	
	public static boolean isAnonymous(){
    	if (settings == null) {
    		initSettings();
    	}
		return ((settings.getString("name", "false") == "false") ? true : false);	
	}
	
	public static boolean isMember(){
    	if (settings == null) {
    		initSettings();
    	}
		return ((settings.getString("name", "false") != "false") ? true : false);	
	}	

	/**
	 * Adds to the member test a positive stored subscriber count; for example, 1 qualifies and the
	 * guest value 0 does not.
	 */
	public static boolean isPremium(){
    	if (settings == null) {
    		initSettings();
    	}
		return ((settings.getString("name", "false") != "false" ) && ( settings.getInt("subscriber", 0) > 0) ? true : false);	
	}	
	
	/**
	 * Does nothing while no Context has been set, so settings stays null until init runs.
	 */
	public static void initSettings(){
		if (context!=null) {
			settings = context.getSharedPreferences(PREFS_NAME, 0);
		}
	}
	
	/**
	 * Stores the Context first, because initSettings and updateUser both read it, then refreshes
	 * only when a name is already stored.
	 */
	public static void init(final Context context){
		User.context=context;
		initSettings();
	    if ( settings.getString("name", "false")!="false") {
	    	updateUser();
	    }
	}
	
	/**
	 * Run after a successful update has committed preferences.
	 */
	public interface OnUserUpdated {
		public void complete();
	}

	/**
	 * Does nothing; updateUser's callback parameter is typed to this class, not to the interface,
	 * so only this class or a subclass of it can be passed.
	 */
	public static class userUpdated implements User.OnUserUpdated{

		@Override
		public void complete() {
		}
		
	}
	
	public static void updateUser(){
		updateUser(false, null);
	}
	
	public static void updateUser(boolean forceUpdate){
		updateUser(forceUpdate, null);
	}
	
	/**
	 * Null params still get the default device fields added by VELRINIAClient.setDefaultParams;
	 * the response arrives through onJSONSuccess of the BIGSTARJSONResponse subclass below.
	 */
	public static void updateUser(final boolean forceUpdate, final User.userUpdated callBack){
	    VELRINIAClient.post(context.getString(R.string.url_user), null, new BIGSTARJSONResponse(){
		    @Override
		    public void onJSONSuccess(JSONObject response) {
		    	// The status is only logged; no branch depends on it.
		    	String status = response.optString("status", "shit");
		    	Log.v(TAG, "Got Response" +  status );
				Log.i("Response User", "=> " + response.toString());

				// Reopens preferences in case they were never opened, before an editor is taken
				// from them.
				if (settings==null) initSettings();
				SharedPreferences.Editor editor = settings.edit();
				JSONObject user = response.optJSONObject("user");
		    	// No user object: nothing is written and the callback is not run.
		    	if (user==null) {
			    	Log.v(TAG, "WARNING: User not found.");
					Toast.makeText(context, "Guest User", Toast.LENGTH_LONG);
					return;
			    } else if (user.optInt("user_id",0)==0) {
			    	Log.v(TAG, "User not linked to any device.");
			    	anonymous = true;
					editor.putString("name", null);
					editor.putString("user_id","false");			    	
					editor.putInt("subscriber", 0);
					editor.putString("avatar", null);
					editor.putString("email", null);
					editor.putBoolean("enable_hd", true);
					editor.putBoolean("enable_hls", false);
			    	editor.putBoolean("adult", false);
					editor.putString("movie_title", "false");
					editor.putBoolean("PlaylistChanged",true);
					editor.commit();												
					Toast.makeText(context, "Guest User", Toast.LENGTH_LONG);
					return;
			    } else if (!forceUpdate && (user.optInt("subscriber",0)==settings.getInt("subscriber", 0) && String.valueOf(user.optInt("plan",0))==settings.getString("plan", "1") )){
			    	
					if (!forceUpdate && (user.optInt("subscriber",0)!=settings.getInt("subscriber", 0))){												    
					    editor.putString("email", user.optString("email"));
						editor.putString("name", user.optString("name"));
						editor.putString("user_id",String.valueOf(user.optInt("user_id")));
						editor.putInt("subscriber", user.optInt("subscriber"));
						editor.putString("avatar", user.optString("avatar"));
						editor.putBoolean("enable_hd", true);
						editor.putString("followers", String.valueOf(user.optInt("followers")));
						editor.putString("following", String.valueOf(user.optInt("following")));
						editor.putString("likes", String.valueOf(user.optInt("likes")));
						editor.putString("demands", String.valueOf(user.optInt("demand")));
						editor.putString("rates", String.valueOf(user.optInt("rates")));
						editor.putString("badges", String.valueOf(user.optInt("badges")));
						editor.putString("shares", String.valueOf(user.optInt("shares")));										
						editor.putString("plan", String.valueOf(user.optInt("plan")));	    				    						
						editor.putString("planName", String.valueOf(user.optString("planName")));	    				    						
						editor.putBoolean("PlaylistChanged",true);
						editor.commit();
					}	
			    } else {
					// A forced or changed profile: each count is stored as a string, so a missing
					// int becomes "0"; the server's "demand" is saved under "demands".
					editor.putString("email", user.optString("email"));
					editor.putString("name", user.optString("name"));
					editor.putString("user_id",String.valueOf(user.optInt("user_id")));
					editor.putInt("subscriber", user.optInt("subscriber"));
					editor.putString("avatar", user.optString("avatar"));
					// enable_hd is written as true on every write branch, whatever the server
					// sends.
					editor.putBoolean("enable_hd", true);
					editor.putString("followers", String.valueOf(user.optInt("followers")));
					editor.putString("following", String.valueOf(user.optInt("following")));
					editor.putString("likes", String.valueOf(user.optInt("likes")));
					editor.putString("demands", String.valueOf(user.optInt("demand")));
					editor.putString("rates", String.valueOf(user.optInt("rates")));
					editor.putString("badges", String.valueOf(user.optInt("badges")));
					editor.putString("shares", String.valueOf(user.optInt("shares")));
					editor.putString("plan", String.valueOf(user.optInt("plan")));	    				    	    				
					editor.putString("planName", String.valueOf(user.optString("planName")));	    				    	    				
					editor.putBoolean("PlaylistChanged",true);
					editor.commit();

			    }			    
			    
		    	Log.v(TAG, "User Info Updated" );

				Toast.makeText(context, "Welcome " + user.optString("name","Member"), Toast.LENGTH_LONG);
				// Reached only by the two profile branches; the null-user and guest branches
				// return before this.
				if (callBack!=null) callBack.complete();
		   }
		
				    	
		   @Override
		   public void onFailure(String error){
		            	
				// The dialog uses the stored Context. Retry calls updateUser() with no force flag
				// and no callback, so the retried request drops both.
				AlertDialog.Builder builder = new AlertDialog.Builder(User.context);
				builder.setMessage(context.getString(R.string.server_user_update_error));
								
				builder.setPositiveButton(context.getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						User.updateUser();
					}
				});
				builder.setNegativeButton(context.getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
		   	
		   	}
		});		

	}
	
	/**
	 * Opens preferences directly from the Context. It writes the guest values but leaves
	 * PlaylistChanged, the stored counts and the plan fields as they were.
	 */
	public static void reset(){
	    settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("name", null);
		editor.putString("user_id","false");			    	
		editor.putInt("subscriber", 0);
		editor.putString("avatar", null);
		editor.putString("email", null);
		editor.putBoolean("enable_hd", true);
		editor.putBoolean("enable_hls", false);
    	editor.putBoolean("adult", false);
		editor.putString("movie_title", "false");

    	editor.commit();
    }
	
}
