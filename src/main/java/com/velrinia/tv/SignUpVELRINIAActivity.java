/*
 * Runs the sign-up form. It posts the entered email and password, with an auth flag, to the login
 * URL while a circular reveal covers the form with a loading panel. A reply whose items object has
 * status true refreshes the user, sends an analytics event and opens the card screen with a shared
 * thumb transition. Any other reply shows the server's error text, and a network failure offers
 * retry or cancel. Once the card screen returns, this activity finishes, having reported RESULT_OK
 * to its caller if sign-up succeeded.
 */
package com.velrinia.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrinia.tv.model.User;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SignUpVELRINIAActivity extends Activity {
    private static final String TAG = "VELRINIA Register";

    private Button btLogin;
    private EditText email;
    private EditText password;
    private RelativeLayout rlLoading, rlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so leaving before a successful sign-up reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_signup_velrinia);

        //Wiring up views
        btLogin = (Button) findViewById(R.id.btLogin);
        email = (EditText) findViewById(R.id.etEmail);
        password = (EditText) findViewById(R.id.etPassword);
        rlInput = (RelativeLayout) findViewById(R.id.rlInput);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        //Setting actions
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // IME_NULL covers the enter key from a hardware keyboard or remote as well as the
                // soft keyboard's Done action.
                if (EditorInfo.IME_ACTION_DONE == actionId || actionId == EditorInfo.IME_NULL) {
                    hideKeyboard();
                    // Focus moves to the button once the keyboard is hidden, before the request
                    // starts.
                    btLogin.requestFocus();
                    signUp();
                    handled = true;
                }
                return handled;
            }
        });
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the button and pressing Done in the password field both go through
                // signUp.
                signUp();
            }
        });

        ((VELRINIAApp) getApplication()).getTracker(VELRINIAApp.TrackerName.APP_TRACKER);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private void signUp() {
        // The email field is sent as the username parameter.
        final String username = email.getText().toString();
        final String userPassword = password.getText().toString();

        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        // The loading panel is revealed before the request. Every outcome except success hides it
        // again; on success it stays up while the card screen opens.
        showLoading();
        RequestParams params = new RequestParams();
        params.add("username", username);
        params.add("password", userPassword);
        // The auth flag is sent as the string "true".
        params.add("auth", "true");
        // Looked up now so the success callback can use it as the shared element named "thumb" in
        // the transition.
        final ImageView thumb = (ImageView) findViewById(R.id.ivThumb);
        VELRINIAClient.post(getString(R.string.url_login), params, new BIGSTARJSONResponse() {

            @Override
            public void onJSONSuccess(JSONObject errorResponse) {
                // Only the top-level status is logged, with "NA" if it is absent; the decision
                // below reads the status inside items.
                Log.v(TAG, "Got Response" + errorResponse.optString("status", "NA"));
                // The status flag sits inside the "items" object; if "items" is absent,
                // an empty object is used so the reply is treated as a failed sign-up.
                JSONObject _errorResponse = errorResponse.optJSONObject("items");
                if (_errorResponse == null) {
                    _errorResponse = new JSONObject();
                }
                boolean status;
                // A missing status counts as false, so the reply is treated as a failure.
                status = _errorResponse.optBoolean("status", false);
                if (status) {
                    Log.v(TAG, "Sign Up success. Update user info");
                    // The card screen opens only from inside this completion callback, after the
                    // user refresh finishes.
                    User.updateUser(true, new User.userUpdated() {
                        @Override
                        public void complete() {
                            Log.v(TAG, "Update sign up complete");
                            Tracker tracker = ((VELRINIAApp) getApplication()).getTracker(VELRINIAApp.TrackerName.APP_TRACKER);
                            // The analytics user id is set before the event is sent, so the
                            // sign-up hit carries it.
                            tracker.set("&uid", User.getUserId());
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("User")
                                    .setAction("User Sign Up")
                                    .build());
                            setResult(RESULT_OK);
                            final Intent intent = new Intent(SignUpVELRINIAActivity.this, CreditCardActivity.class);
                            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(SignUpVELRINIAActivity.this, thumb, "thumb");
                            // Request code 1; onActivityResult finishes this activity whatever
                            // code or result comes back.
                            startActivityForResult(intent, 1, options.toBundle());
                        }
                    });
                } else {
                    Log.v(TAG, "WARNING: Sign up requested failed");
                    // The message falls back from errorText, to message, to the local signup_error
                    // string; for example, items {"status":false,"message":"Email taken"} shows
                    // "Email taken".
                    String ErrorMessge = _errorResponse.optString("errorText",
                            _errorResponse.optString("message",
                                    getString(R.string.signup_error)));
                    showError(ErrorMessge);
                    hideLoading();
                }
            }

            @Override
            public void onFailure(String response) {
                // The panel is hidden before the dialog appears, so a retry's showLoading reveals
                // it again from radius zero.
                hideLoading();
                alertbox.setMessage(getString(R.string.genre_server_error));
                alertbox.setPositiveButton(getString(R.string.server_error_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Retry reads both fields again and repeats the whole request.
                                signUp();
                            }
                        });
                alertbox.setNegativeButton(getString(R.string.server_error_cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog and leaves the form ready for editing.
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                alertbox.show();
            }
        });

    }

    private void showLoading() {
        // get the center for the clipping circle
        int cx = (rlLoading.getLeft() + rlLoading.getRight()) / 2;
        int cy = (rlLoading.getTop() + rlLoading.getBottom()) / 2;

// get the final radius for the clipping circle
        int initialRadius = Math.max(rlLoading.getWidth(), rlLoading.getHeight());

// create the animation (the initial radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(rlLoading, cx, cy, 0, initialRadius);

// make the loading visible and start the animation
        rlLoading.setVisibility(View.VISIBLE);
        anim.start();
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        // getCurrentFocus returns null when no view has focus; then no keyboard is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void hideLoading() {
        // get the center for the clipping circle
        int cx = (rlLoading.getLeft() + rlLoading.getRight()) / 2;
        int cy = (rlLoading.getTop() + rlLoading.getBottom()) / 2;

// get the initial radius for the clipping circle
        int initialRadius = rlLoading.getWidth();

// create the animation (the final radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(rlLoading, cx, cy, initialRadius, 0);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE keeps the panel in the layout, so the next showLoading can still read
                // its size and position.
                rlLoading.setVisibility(View.INVISIBLE);
            }
        });

// make the view invisible when the animation is done
        anim.start();
    }

    private void showError(String Message) {
        Log.v(TAG, "Error signing up user: " + Message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Message);
        // The OK button only dismisses the dialog.
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {

                    }
                });
        builder.show();
    }

    public void userUpdated() {
        Log.v(TAG, "Done with user update");
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, Intent data) {
        // Finishes for any request code or result, so returning from the card screen also closes
        // sign-up.
        finish();
    }
}
