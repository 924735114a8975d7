/*
 * Wraps three server calls made with Retrofit: liking a film, adding a film to a playlist, and
 * refreshing the stored user. Each builds a fresh Retrofit client on the base URL from
 * AppConstants.getApiDomain, sends the OS string from resources and the device id from Utils, and
 * enqueues the request so the result arrives in a callback. The first two need a stored session
 * and show the server's message as a toast; updateUser merges the returned user into the session
 * through UserSessionManager and then calls the supplied callback. All three stop early with a
 * dialog when there is no connection.
 */
package com.velrinia.tv.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.session.User;
import com.velrinia.tv.session.UserSessionManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CommonApiHelper {


    public static void likeFilm(final int film_id, final Context context, final String TAG) {

        final UserSessionManager mUserSessionManager = new UserSessionManager(context);

        // Only checks that a session exists; the request itself sends the device id, not the user
        // id.
        if (mUserSessionManager.getUserSession() == null) {
            Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked before any network work, so nothing is queued while offline.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context,
                    context.getString(R.string.error_no_internet),
                    "Okay");
            return;
        }

        // Built on every call; GsonConverterFactory is registered, but the body is read raw as
        // ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create()).build();


        WebServices paserApi = retrofit.create(WebServices.class);


        Call<ResponseBody> call = paserApi.likeFilm(film_id, context.getString(R.string.os), Utils.getUniqueDeviceId(context));
        // enqueue runs the request off the main thread, and Retrofit on Android delivers callbacks
        // on the main thread, so the toasts below can be shown directly.
        call.enqueue(new Callback<ResponseBody>() {


            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ResponseBody res = response.body();
                // A null body covers error responses, whose content Retrofit places in errorBody
                // instead.
                if (response.body() == null) {
                    Toast.makeText(context, context.getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    BufferedReader reader = null;
                    StringBuilder sb = new StringBuilder();
                    // Rebuilds the text line by line with the system separator between lines,
                    // which JSONObject treats as whitespace.
                    reader = new BufferedReader(new InputStreamReader(res.byteStream()));
                    String line;
                    String LineSep = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(LineSep);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Raw=> " + sb.toString());
                    JSONObject json = new JSONObject(sb.toString());
                    // Expects a shape like {"items": {"message": "..."}}; if items is missing, obj
                    // is null and its next use throws into the catch, which prints the trace and
                    // shows nothing.
                    JSONObject obj = json.optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Obj=> " + obj.toString());
                    obj.optBoolean("status", false);
                    String s = obj.optString("message", "");
                    // An empty or missing message shows no toast.
                    if (!s.equalsIgnoreCase("")) {
                        Toast.makeText(context, obj.optString("message", ""), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

                // Network or conversion failures give a generic error toast; the call is not
                // retried.
                Toast.makeText(context, context.getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                return;
            }
        });

    }

    public static void addToPlayList(int film_id, Context context, final String TAG) {

        final UserSessionManager mUserSessionManager = new UserSessionManager(context);

        if (mUserSessionManager.getUserSession() == null) {
            Toast.makeText(context, context.getString(R.string.error_not_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context,
                    context.getString(R.string.error_no_internet),
                    "Okay");
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create()).build();


        WebServices paserApi = retrofit.create(WebServices.class);


        // Sends "true" and two null arguments along with the film id, after the same session and
        // connectivity checks as likeFilm.
        Call<ResponseBody> call = paserApi.addToPlayList(film_id, "true", null, null, context.getString(R.string.os), Utils.getUniqueDeviceId(context));
        call.enqueue(new Callback<ResponseBody>() {


            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                ResponseBody res = response.body();
                if (response.body() == null) {
                    Toast.makeText(context, context.getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    BufferedReader reader = null;
                    StringBuilder sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(res.byteStream()));
                    String line;
                    String LineSep = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(LineSep);
                    }
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Raw=> " + sb.toString());
                    JSONObject json = new JSONObject(sb.toString());
                    // Same handling as likeFilm: the toast shows items.message when it is
                    // non-empty.
                    JSONObject obj = json.optJSONObject("items");
                    if (AppConstants.DEBUG) Log.i(TAG, "JSON Obj=> " + obj.toString());
                    obj.optBoolean("status", false);
                    String s = obj.optString("message", "");
                    if (!s.equalsIgnoreCase("")) {
                        Toast.makeText(context, obj.optString("message", ""), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

                Toast.makeText(context, context.getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                return;
            }
        });

    }

    /**
     * Needs no stored session; the device is identified by its id, and msg is the toast shown only
     * on a successful update.
     */
    public static void updateUser(final String msg, final Context context, final userUpdated callback) {
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, context.getString(R.string.error_no_internet), "Okay");
            return;
        }
        final ProgressDialog pDialog;
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.loading));
        // Not cancelable, so every path in both callbacks dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create()).build();


        WebServices paserApi = retrofit.create(WebServices.class);


        Call<ResponseBody> call = paserApi.updateUser(context.getString(R.string.os), Utils.getUniqueDeviceId(context));
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody res = response.body();
                if (response.body() == null) {
                    Toast.makeText(context, context.getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    pDialog.dismiss();
                    return;
                }

                try {
                    BufferedReader reader = null;
                    StringBuilder sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(res.byteStream()));
                    String line;
                    String LineSep = System.getProperty("line.separator");

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(LineSep);
                    }
                    if (AppConstants.DEBUG) Log.i("JSON=> ", "" + sb.toString());

                    JSONObject json = new JSONObject(sb.toString());
                    // A missing user object makes its next use throw, so the catch dismisses the
                    // dialog and no session is written.
                    JSONObject user = json.optJSONObject("user");
                    if (AppConstants.DEBUG) Log.i("JSON=> ", "" + user.toString());
                    User userSession = null;
                    UserSessionManager mUserSessionManager = new UserSessionManager(context);
                    // Starts from the stored session when there is one, so fb_id, gplus_id, fcm
                    // and device_id, which this response does not set, keep their stored values.
                    if (mUserSessionManager.getUserSession() != null) {
                        userSession = mUserSessionManager.getUserSession();
                    } else {
                        userSession = new User();
                    }

                    // A user_id of 0, or none, counts as a failed update; optInt returns 0 when
                    // the key is absent.
                    if (user.optInt("user_id") > 0) {

                        userSession.setEmail(user.optString("email"));
                        userSession.setUserId(user.optInt("user_id", 0));
                        userSession.setName(user.optString("name"));
                        userSession.setSubscriber(user.optInt("subscriber", 0));
                        userSession.setPlan(user.optInt("plan", 0));
                        // Setting login makes getUserSession return this session from now on.
                        userSession.setLogin(1);

                        // Premium follows subscriber: 2 gives premium true, while 0 or a missing
                        // value gives false.
                        if (user.optInt("subscriber") > 0) {
                            userSession.setPremium(true);
                        } else {
                            userSession.setPremium(false);
                        }

                        // Committed before the callback runs, so callback code reading the session
                        // sees the new values.
                        mUserSessionManager.storeUserSession(userSession);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        if (callback != null)
                            callback.complete();

                    } else {
                        Utils.showDialog(context, context.getString(R.string.error_user_not_updated), context.getString(R.string.okay));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pDialog.dismiss();
                }
                // Reached after success, after the not-updated dialog, and after the catch.
                pDialog.dismiss();

            }

            @Override
            public void onFailure(Call call, Throwable t) {

                Toast.makeText(context, context.getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                pDialog.dismiss();
                return;
            }
        });
    }

    /**
     * Called by updateUser after a successful store.
     */
    public interface OnUserUpdated {
        public void complete();
    }

    /**
     * A no-op implementation; updateUser also accepts null and then skips the callback.
     */
    public static class userUpdated implements OnUserUpdated {
        @Override
        public void complete() {

        }
    }
}
