/*
 * Shows a sign-in form and, when the button is pressed, sends the email, password, OS string and
 * device id to the API through a Retrofit client built for that call. The response body is read as
 * plain text and parsed as JSON, and only its "items" object is used. A true "status" goes to
 * CommonApiHelper.updateUser, whose completion callback schedules MainActivity and ends the
 * process so the app restarts. A false one shows the server's "message". The push subscription and
 * token lookup run while the view is created, storing the token in fcm_id before any click reads
 * it, and a blocking progress dialog covers the request until a callback closes it.
 */
package com.velrinia.tv.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.MainActivity;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.CommonApiHelper;
import com.velrinia.tv.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginFragment extends Fragment {
    /**
     * Set to the host activity in onCreateView; signIn uses it for connectivity checks, dialogs
     * and the API base URL, so it is only valid after the view exists.
     */
    private Context context;
    private EditText etEmail, etPassword;
    private Button btnSignIn;
    private TextInputLayout tilEmail, tilPassword;
    private String TAG = "LoginFragment";
    /**
     * Starts as the empty string and is replaced only when subscribeToPushService gets a non-null
     * token.
     */
    private String fcm_id = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment", "LoginFragment");
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        context = getActivity();
        // Runs before the button is wired, so fcm_id already holds any available token by the
        // first click.
        subscribeToPushService();
        btnSignIn = (Button) view.findViewById(R.id.btn_sign_in);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        tilEmail = (TextInputLayout) view.findViewById(R.id.input_layout_email);
        tilPassword = (TextInputLayout) view.findViewById(R.id.input_layout_password);
        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both fields are read at click time exactly as typed, with no trimming, so an
                // empty field is sent as an empty string.
                signIn(etEmail.getText().toString(), etPassword.getText().toString(), fcm_id);
            }

        });

        return view;
    }

    private void signIn(String email, String password, String fcm_id) {
        // Checked before any dialog or client is created, so an offline tap shows only the error
        // dialog and sends nothing.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }
        final ProgressDialog pDialog;
        pDialog  = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        // Not cancelable, so the user cannot dismiss it and tap again while the request is
        // pending; every callback path below closes it.
        pDialog.setCancelable(false);
        pDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create()).build();
        WebServices service = retrofit.create(WebServices.class);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse or onFailure on the main thread, which is why the callbacks can touch
        // dialogs. Only email, password, OS string and device id go into this call.
        service.signIn(email, password, getString(R.string.os), Utils.getUniqueDeviceId(context)).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody = (ResponseBody) response.body();
                // Retrofit leaves body() null for a non-2xx status, and that case just closes the
                // dialog without telling the user anything.
                if (response.body() == null) {
                    pDialog.dismiss();
                    return;
                }
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String output;
                    // Every line gets the platform separator appended, the last one included; the
                    // JSON parser ignores this trailing whitespace.
                    String line = System.getProperty("line.separator");
                    while ((output = br.readLine()) != null) {
                        sb.append(output).append(line);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "=> " + sb.toString());
                    // optJSONObject returns null when "items" is absent or not an object; the next
                    // line then throws, and the catch below only prints the trace.
                    JSONObject jsonObject = new JSONObject(sb.toString()).optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "=> " + jsonObject.toString());
                    // getBoolean throws JSONException when "status" is missing or not
                    // boolean-like, which also lands in the catch, so no dialog is shown in that
                    // case.
                    if (jsonObject.getBoolean("status")) {
                        CommonApiHelper.updateUser("Login Successful", context, new CommonApiHelper.userUpdated() {
                            @Override
                            public void complete() {
                                // Schedule MainActivity to start shortly, then kill the process to restart the app
                                Intent mStartActivity = new Intent(context, MainActivity.class);
                                // Applies fade-in and fade-out to the current activity's next
                                // transition.
                                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                int mPendingIntentId = 123456;
                                // FLAG_CANCEL_CURRENT cancels any existing pending intent matching
                                // this request code and intent before creating this one, and
                                // FLAG_IMMUTABLE stops the receiver from altering it.
                                PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // The RTC alarm type uses wall-clock time and does not wake a
                                // sleeping device. About 100 ms from now the alarm launches
                                // MainActivity in a new process, after System.exit below has ended
                                // this one.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                System.exit(0);
                            }
                        });
                    } else {
                        // getString throws if "message" is missing, which falls into the catch and
                        // shows nothing.
                        Utils.showDialog(context, "" + jsonObject.getString("message"), "Okay");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after the success branch, the error dialog and any caught exception; the
                // isShowing check skips a dialog that is already gone.
                if (pDialog.isShowing()) pDialog.dismiss();

            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Network and conversion failures only close the dialog, with no message to the
                // user.
                pDialog.dismiss();
            }
        });
    }

    private void subscribeToPushService() {
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        if(AppConstants.DEBUG) Log.i("FCM", "Subscribed");
        // getToken can return null when no token has been generated yet, and then fcm_id keeps its
        // empty value.
        String token = FirebaseInstanceId.getInstance().getToken();

        if(AppConstants.DEBUG) Log.i("FCM", "=> " + token);
        if(token != null) fcm_id = token;

    }

    private boolean validateEmail() {
        if (etEmail.getText().toString().trim().isEmpty()) {
            tilEmail.setError("Do not leave this empty.");
            requestFocus(etEmail);
            return false;
        } else if(Utils.emailValidator(etEmail.getText().toString().trim())) {
            tilEmail.setErrorEnabled(false);
            return true;
        } else {
            tilEmail.setError("Do not leave this empty.");
            requestFocus(etEmail);
            return false;
        }
    }

    /**
     * Checks only that the trimmed password is non-empty: "   " fails, and any other text clears
     * the error and returns true.
     */
    private boolean validatePassword() {
        if (etPassword.getText().toString().trim().isEmpty()) {
            tilPassword.setError("Do not leave this empty.");
            requestFocus(etPassword);
            return false;
        } else {
            tilPassword.setErrorEnabled(false);
        }
        return true;
    }

    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Validates the watched email or password field whenever its text changes.
     */
    private class MyTextWatcher implements TextWatcher {

        /**
         * The EditText this watcher was created for; its id decides which validator
         * afterTextChanged runs.
         */
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {

            // Skips an emptied field, so deleting all the text does not raise the empty-field
            // error right away.
            if (editable.length() <= 0) {
                return;
            }

            switch (view.getId()) {
                case R.id.et_email:
                    validateEmail();
                    break;
                case R.id.et_password:
                    validatePassword();
                    break;
            }
        }
    }
}
