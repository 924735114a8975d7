/*
 * Settings screen with four rows: refresh membership, upgrade, cancel membership and log out, all
 * handled by one click method that switches on the view id. Refresh calls
 * CommonApiHelper.updateUser directly. Upgrade hands a ChoosePlanFragment with an "Upgrade" flag
 * to the host SettingsActivity. Cancel and log out first ask for confirmation, then build a
 * Retrofit client and send the OS string and device id. Each reads the response as text and acts
 * on the "status" inside its "items" object. A successful cancel refreshes the user through
 * CommonApiHelper, and a successful logout clears the stored session, logs out LoginManager and
 * finishes the host activity.
 */
package com.velrinia.tv.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.SettingsActivity;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.session.UserSessionManager;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.CommonApiHelper;
import com.velrinia.tv.utils.Utils;
import com.facebook.login.LoginManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MembershipFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onCreateView; the dialogs, toasts, connectivity checks and API base
     * URL all depend on it.
     */
    private Context context;
    private LinearLayout llRefreshMembership, llUpgradeMembership, llCancelMembership, llLogout;

    /**
     * Builds the fragment with no arguments; nothing is read from a bundle in this class.
     */
    public static final MembershipFragment newInstance() {
        return new MembershipFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment", "MembershipFragment");
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_membership, container, false);
        llRefreshMembership = (LinearLayout) view.findViewById(R.id.ll_refresh_membership);
        llUpgradeMembership = (LinearLayout) view.findViewById(R.id.ll_upgrade_membership);
        llCancelMembership = (LinearLayout) view.findViewById(R.id.ll_cancel_membership);
        llLogout = (LinearLayout) view.findViewById(R.id.ll_logout);
        // The four rows share this fragment as their click listener, and onClick tells them apart
        // by view id.
        llRefreshMembership.setOnClickListener(this);
        llUpgradeMembership.setOnClickListener(this);
        llCancelMembership.setOnClickListener(this);
        llLogout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_refresh_membership:
                // Passing a null callback means no follow-up step runs once the user data is
                // refreshed; the string is the message handed to the helper.
                CommonApiHelper.updateUser(getString(R.string.preferences_membership_refreshed), context, null);
                break;
            case R.id.ll_upgrade_membership:
                // The same bundle, holding "Upgrade" = true, is set as the new fragment's
                // arguments and also passed to replaceFragment. The cast below requires the host
                // activity to be SettingsActivity; any other host throws ClassCastException.
                ChoosePlanFragment choosePlanFragment = new ChoosePlanFragment();
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("Upgrade", true);
                choosePlanFragment.setArguments(bundle2);
                ((SettingsActivity) getActivity()).replaceFragment(choosePlanFragment, bundle2);
                break;
            case R.id.ll_cancel_membership:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                // Only the positive button reaches cancelMembership, so no request is sent without
                // confirmation.
                builder1.setMessage(getString(R.string.preferences_cancel_membership))
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                cancelMembership();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The negative button only closes the dialog; membership is left
                                // unchanged.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder1.create();
                alert.show();
                break;
            case R.id.ll_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Logout uses the same confirm-first pattern, and only the positive button calls
                // unLinkDevice.
                builder.setMessage(getString(R.string.preferences_logout))
                        .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unLinkDevice();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert1 = builder.create();
                alert1.show();
        }
    }

    public void cancelMembership() {
        // Sends the status string "0" through updateMembership; the confirmation has already
        // happened in onClick.
        updateMembership("0");
    }

    public void unLinkDevice() {
        // An offline check comes first, so no dialog or request is created without a connection.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        final ProgressDialog pDialog;
        pDialog  = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the screen stays blocked until one of the callbacks below dismisses
        // it.
        pDialog.setCancelable(false);
        pDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create()).build();
        WebServices service = retrofit.create(WebServices.class);
        // Only the OS string and device id identify what to unlink; no user credentials are sent.
        service.unlinkDevice(getString(R.string.os), Utils.getUniqueDeviceId(context))
                .enqueue(new retrofit2.Callback() {
                    @Override
                    public void onResponse(Call call, retrofit2.Response response) {
                        ResponseBody responseBody = (ResponseBody) response.body();
                        // A null body, which Retrofit gives for a non-2xx status, shows a generic
                        // error toast and stops.
                        if (response.body() == null) {
                            Toast toast = Toast.makeText(context, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
                            toast.show();
                            pDialog.dismiss();
                            return;
                        }
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                            StringBuilder sb = new StringBuilder();
                            String output;
                            // Appends the platform separator after every line; the JSON parser
                            // ignores the trailing whitespace.
                            String line = System.getProperty("line.separator");
                            while ((output = br.readLine()) != null) {
                                sb.append(output).append(line);
                            }
                            if(AppConstants.DEBUG) Log.i("JSON=> ", "" + sb.toString());
                            // optJSONObject yields null when "items" is missing, and the logging
                            // or status check then throws into the catch below, which shows no
                            // message.
                            JSONObject jsonObject = new JSONObject(sb.toString()).optJSONObject("items");
                            if(AppConstants.DEBUG) Log.i("JSON=> ", "" + jsonObject.toString());
                            // optBoolean with default false treats a missing or non-boolean
                            // "status" as failure, so the unknown-error dialog appears instead of
                            // an exception.
                            if (jsonObject.optBoolean("status", false)) {
                                UserSessionManager sessionManager = new UserSessionManager(context);
                                // The stored session is cleared before the LoginManager logout.
                                // That logout has its own catch, so an exception from it still
                                // lets finish run.
                                sessionManager.clearAll();
                                try {
                                    LoginManager.getInstance().logOut();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Finishing the host activity leaves the settings screen once the
                                // device is unlinked and the session cleared.
                                getActivity().finish();
                            } else {
                                Utils.showDialog(context, getString(R.string.credit_error_unknown), getString(R.string.okay));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                        }
                        // Runs after success, after the error dialog and after a caught exception
                        // alike.
                        pDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // Network or conversion failure: a generic toast, then the dialog is
                        // closed.
                        Toast toast = Toast.makeText(context, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
                        toast.show();
                        pDialog.dismiss();
                    }
                });
    }

    /**
     * Sends the given status with the OS string and device id. Only a true "status" inside "items"
     * leads to CommonApiHelper.updateUser; anything else shows the unknown-error dialog.
     */
    private void updateMembership(String status) {
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        final ProgressDialog pDialog;
        pDialog  = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setCancelable(false);
        pDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomain(context))
                .addConverterFactory(GsonConverterFactory.create()).build();
        WebServices service = retrofit.create(WebServices.class);
        // The status string comes first, followed by the same OS and device identifiers used by
        // unLinkDevice.
        service.updateMembership(status, getString(R.string.os), Utils.getUniqueDeviceId(context))
                .enqueue(new retrofit2.Callback() {
                    @Override
                    public void onResponse(Call call, retrofit2.Response response) {
                        ResponseBody responseBody = (ResponseBody) response.body();
                        // As in unLinkDevice, a null body means a failed HTTP status, so the user
                        // gets a toast and the dialog closes.
                        if (response.body() == null) {
                            Toast toast = Toast.makeText(context, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
                            toast.show();
                            pDialog.dismiss();
                            return;
                        }
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                            StringBuilder sb = new StringBuilder();
                            String output;
                            String line = System.getProperty("line.separator");
                            while ((output = br.readLine()) != null) {
                                sb.append(output).append(line);
                            }
                            if(AppConstants.DEBUG) Log.i("JSON=> ", "" + sb.toString());
                            // A missing "items" object leaves null here, and the next call throws
                            // into the catch.
                            JSONObject jsonObject = new JSONObject(sb.toString()).optJSONObject("items");
                            if(AppConstants.DEBUG) Log.i("JSON=> ", "" + jsonObject.toString());
                            // A missing "status" counts as false here rather than throwing.
                            if (jsonObject.optBoolean("status", false)) {
                                // A null callback is passed, so after the user refresh nothing
                                // else runs and this fragment stays on screen.
                                CommonApiHelper.updateUser(getString(R.string.membership_canceled), context, null);
                            } else {
                                Utils.showDialog(context, getString(R.string.credit_error_unknown), getString(R.string.okay));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                        }
                        // Closes the dialog on every path that reaches the end of onResponse.
                        pDialog.dismiss();
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        // Transport or conversion failure shows the generic error toast before the
                        // dialog closes.
                        Toast toast = Toast.makeText(context, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
                        toast.show();
                        pDialog.dismiss();
                    }
                });
    }
}
