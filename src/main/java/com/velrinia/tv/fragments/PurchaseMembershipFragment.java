/*
 * Collects card details for a membership purchase and posts them to the purchase web service.
 * onCreateView reads the plan and promo arguments, fills the month and year spinners and hooks the
 * button to makePurchase(). That method blocks repeat taps, builds a CreditCard from the form and
 * validates it, then passes its JSON with level "1" to makePurchase(String, String). The network
 * call uses the SSL API domain with 30-second timeouts and, when "items.status" is true, calls
 * CommonApiHelper.updateUser with the success message. Validation errors go through showError,
 * which shows the button again and offers a retry.
 */
package com.velrinia.tv.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.velrinia.tv.R;
import com.velrinia.tv.interfaces.WebServices;
import com.velrinia.tv.model.CreditCard;
import com.velrinia.tv.utils.AppConstants;
import com.velrinia.tv.utils.CommonApiHelper;
import com.velrinia.tv.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PurchaseMembershipFragment extends Fragment {

    /**
     * Read from the "plan" argument, or 0 when there are no arguments; here it is only logged.
     */
    private int membershipPlan;
    /**
     * Read from the "promo" argument, or the empty string when there are no arguments.
     */
    private String promoCode;
    private Button btnPurchase;

    /**
     * Created lazily by showLoading and reused afterwards; onPause dismisses it.
     */
    private ProgressDialog dialog;
    private Context context;
    private View view;


    public PurchaseMembershipFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so fields such as
        // processingPurchase keep their values, while the views are inflated again in
        // onCreateView.
        setRetainInstance(true);
    }

    public void onPause() {
        super.onPause();
        // Dismisses the processing dialog whenever the fragment leaves the foreground so it is not
        // left showing over a paused activity.
        if (dialog != null) dialog.dismiss();
    }


    /**
     * CALLED BY ANDROID WHEN FRAGMENT IS FIRED UP
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_purchase_membership, container, false);
        context = getActivity();
        membershipPlan = (this.getArguments() != null) ? getArguments().getInt("plan") : 0;
        promoCode = (this.getArguments() != null) ? getArguments().getString("promo") : "";
        Log.v(TAG, "Plan selected : " + membershipPlan);

        /* Fill Months to the spinner */
        Spinner spinner = (Spinner) view.findViewById(R.id.purchaseMonth);
        // getMonth turns the selected text into a number only when it is an English month name
        // exactly as spelled there.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.birthMonths, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.cardTypes, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Fixed year choices headed by a "Year" placeholder; the selected text goes into expyear
        // unchanged.
        String[] items = new String[]{"Year", "2014", "2015", "2016", "2017", "2018", "2019", "2020", "2021", "2022", "2023", "2024", "2025"};
        spinner = (Spinner) view.findViewById(R.id.purchaseYear);
        ArrayAdapter spinnerArrayAdapter2 = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, items);
        spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter2);

        btnPurchase = (Button) view.findViewById(R.id.purchaseBtnStartMembership);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                makePurchase();
            }
        });

        return view;
    }

    protected void makePurchase() {

        if (processingPurchase) {
            // Prevent double purchase
            return;
        }
        // The flag is set before any other check, so a second tap returns at the first guard.
        processingPurchase = true;
        // showError makes the button visible again before its retry button calls back here, so a
        // retry passes this check.
        if (btnPurchase.getVisibility() != View.VISIBLE) return;
        btnPurchase.setVisibility(View.GONE); // Prevent button callback double.
        EditText nameView = (EditText) view.findViewById(R.id.purchaseName);
        EditText zipView = (EditText) view.findViewById(R.id.purchaseZip);
        EditText ccnView = (EditText) view.findViewById(R.id.purchaseCard);
        Spinner monthSelectView = (Spinner) view.findViewById(R.id.purchaseMonth);
        Spinner yearSelectView = (Spinner) view.findViewById(R.id.purchaseYear);
        EditText ccsView = (EditText) view.findViewById(R.id.purchaseCCS);
        // For example, "March" becomes "3".
        String month = getMonth(monthSelectView.getSelectedItem().toString());
        CreditCard ccinfo = new CreditCard();
        ccinfo.name = nameView.getText().toString();
        ccinfo.postal = zipView.getText().toString();
        ccinfo.cardnumber = ccnView.getText().toString();
        ccinfo.expmonth = month;
        ccinfo.expyear = yearSelectView.getSelectedItem().toString();
        ccinfo.ccs = ccsView.getText().toString();

        // validate() returns a message describing the problem; a non-empty result goes to
        // showError and the purchase is not sent.
        String error = ccinfo.validate();
        if (error != "") {
            // Allow another attempt once the input has been corrected
            processingPurchase = false;
            this.showError(error);
            return;
        }
        // Shows the reusable processing dialog; the network overload then shows its own
        // non-cancelable dialog on top.
        this.showLoading("Processing payment");
        String cc = ccinfo.toJSON();
        // The card JSON is always sent with membership level "1" from this path.
        makePurchase(cc, "1");
    }

    private void showMessage(String message) {
        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one: the neutral button only closes
     * it, and retry runs the whole flow again, re-reading the form.
     */
    protected void showError(String text) {
        ((Button) view.findViewById(R.id.purchaseBtnStartMembership)).setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(text)
                .setCancelable(false)
                .setNeutralButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                })
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        makePurchase();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exact, case-sensitive match: "December" gives "12", while "december" or any other text gives
     * "Invalid Month", which is then stored in expmonth and left to validate().
     */
    public String getMonth(String month) {

        if (month.equals("January"))
            return "1";
        else if (month.equals("February"))
            return "2";
        else if (month.equals("March"))
            return "3";
        else if (month.equals("April"))
            return "4";
        else if (month.equals("May"))
            return "5";
        else if (month.equals("June"))
            return "6";
        else if (month.equals("July"))
            return "7";
        else if (month.equals("August"))
            return "8";
        else if (month.equals("September"))
            return "9";
        else if (month.equals("October"))
            return "10";
        else if (month.equals("November"))
            return "11";
        else if (month.equals("December"))
            return "12";
        else
            return "Invalid Month";
    }

    /**
     * CALLED BY ANDROID WHEN THE FRAGMENT'S STATE IS SAVED.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    protected void showLoading(String text) {
        // A single dialog is reused across calls; only its message changes.
        if (dialog == null) dialog = new ProgressDialog(this.getActivity());
        dialog.setMessage(text);
        dialog.show();
    }

    protected void hideLoading() {
        // hide() keeps the dialog object for the next showLoading call.
        dialog.hide();
    }


    public void makePurchase(String jsonString, String membershipLevel) {


        // With no connection it only shows the notice and returns before any dialog or request.
        if (!Utils.isConnectingToInternet(context)) {
            Utils.showDialog(context, getResources().getString(R.string.error_no_internet), "Okay");
            return;
        }

        // A separate non-cancelable dialog that every callback path dismisses.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.loading));
        pDialog.setCancelable(false);
        pDialog.show();


        OkHttpClient okHttpClient = new OkHttpClient();
        // Connect, read and write are each limited to 30 seconds for this request.
        okHttpClient = okHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConstants.getApiDomainSSL(context))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        WebServices service = retrofit.create(WebServices.class);
        // Sends the card JSON, the membership level, the OS string resource and the device id.
        Call<ResponseBody> call = service.makePurchase(jsonString, membershipLevel, getString(R.string.os), Utils.getUniqueDeviceId(context));
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody responseBody = (ResponseBody) response.body();

                // A null body, as Retrofit gives for non-2xx responses, shows a generic error
                // toast and ends the call.
                if (response.body() == null) {
                    Toast.makeText(context, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                    pDialog.dismiss();
                    return;
                }

                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    String lineSeparator = System.getProperty("line.separator");

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append(lineSeparator);
                    }

                    if (AppConstants.DEBUG)
                        Log.i("JSON=> ", "" + sb.toString());

                    JSONObject jsonObj = new JSONObject(sb.toString());
                    // optJSONObject yields null when "items" is absent, and the next access then
                    // throws into the catch below.
                    JSONObject itemsJSON = jsonObj.optJSONObject("items");

                    if (AppConstants.DEBUG)
                        Log.i("JSON=> ", "" + itemsJSON.toString());

                    // Only an explicit true "status" counts as success; false or a missing key
                    // shows the unknown credit error dialog.
                    if (itemsJSON.optBoolean("status", false)) {

                        CommonApiHelper.updateUser(getString(R.string.membership_premium_successful), context, null);

                    } else {
                        Utils.showDialog(context, getString(R.string.credit_error_unknown), getString(R.string.okay));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pDialog.dismiss();
                }
                pDialog.dismiss();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A transport failure shows the generic error toast and closes the dialog.
                Toast.makeText(context, getResources().getText(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();

                pDialog.dismiss();

            }
        });
    }

    private static final String TAG = "PurchaseMembership";
    /**
     * Set at the start of makePurchase() and cleared when validation fails, so a corrected form
     * can be submitted again.
     */
    private boolean processingPurchase = false;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

}
