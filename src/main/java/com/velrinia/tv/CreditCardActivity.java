/*
 * Collects card details from six text fields and submits them as a premium membership purchase.
 * Tapping the single list row or pressing the editor action on the postal field runs makePurchase.
 * It validates the card locally, shows a circular-reveal loading overlay, and posts the card as
 * JSON with membership set to 1. A successful response records an analytics purchase, refreshes
 * the user and opens a success screen, whose return finishes this activity; a rejected or failed
 * request hides the overlay and shows an error dialog. The processingPurchase flag is shared by
 * these paths and keeps a second submission out while one is in flight.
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
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrinia.tv.model.CreditCard;
import com.velrinia.tv.model.User;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.BIGSTARJSONResponse;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Credit Card Activity
 */
public class CreditCardActivity extends Activity {
    private static final String TAG = "Credit Card Activity";

    private ListView lvOptions;
    private RelativeLayout rlLoading;
    /**
     * Set true when makePurchase starts and reset only on a validation error, a server rejection
     * or a network failure; after success it stays true, so further taps are ignored until the
     * activity finishes.
     */
    private boolean processingPurchase = false;

    // Credit card info
    private EditText etName, etCard, etPostal, etCVC, etMonth, etYear;

    /**
     * On Create
     *
     * @param savedInstanceState Save instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable fancy animated transitions
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        // Requesting the window feature above has to happen before setContentView adds content, as
        // the platform requires; one bottom-edge slide serves as both the enter and the exit
        // transition.
        Slide slide = new Slide(Gravity.BOTTOM);
        getWindow().setEnterTransition(slide);
        getWindow().setExitTransition(slide);

        setContentView(R.layout.activity_credit_card);

        // Set List View Content
        String[] content = new String[]{getString(R.string.continuea)};
        // The list holds a single row, so position 0 in the click handler below is the only way
        // the list starts a purchase.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, content);
        lvOptions = (ListView) findViewById(R.id.lvOptions);
        lvOptions.setAdapter(adapter);

        // Get Loading View
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        // Credit Card details
        etName   = (EditText)findViewById(R.id.etName);
        etCard   = (EditText)findViewById(R.id.etCardNumber);
        etPostal = (EditText)findViewById(R.id.etPostal);
        etCVC    = (EditText)findViewById(R.id.etCVC);
        etMonth  = (EditText)findViewById(R.id.etMonth);
        etYear   = (EditText)findViewById(R.id.etYear);

        // Handle Click
        lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Make Purchase
                if (position == 0) {
                    makePurchase();
                }
            }
        });

        // Handle Enter on Postal
        etPostal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Besides the numeric action ID checked first, IME_NULL covers a hardware Enter
                // key; either one starts the purchase and moves focus to the list, and returning
                // true consumes the event while other actions fall through with false.
                if (6 == actionId || actionId == EditorInfo.IME_NULL) {
                    makePurchase();
                    // Shift to the list view
                    lvOptions.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Obtain the shared Tracker instance.
        VELRINIAApp application = (VELRINIAApp) getApplication();
        application.getTracker(VELRINIAApp.TrackerName.APP_TRACKER);
    }

    /**
     * On Start
     */
    @Override
    public void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees the span during which this
        // screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * On Stop
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Display an alert with the error
     * @param message Error message
     */
    private void showError(String message) {
        // Logs the message and shows a one-button dialog whose OK listener does nothing beyond the
        // default dismissal.
        Log.v(TAG, "Error processing card: " + message);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(message);
        alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface p1, int p2) {
            }
        });
        alertbox.show();
    }

    /**
     * On Activity Results
     * @param requestCode Request
     * @param resultCode Return Code
     * @param data Data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Got result back
        finish();
    }

    /**
     * Captures the payment info
     */
    protected void makePurchase() {

        // Built before the guard so the onFailure callback below can fill in its message and
        // buttons and show it.
        final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        // Don't process if already processing
        if (processingPurchase) return;

        // Were are processing
        processingPurchase = true;

        // The keyboard is dismissed and the overlay revealed before validation, so the
        // validation-error branch has to hide the overlay again.
        hideKeyboard();
        showLoading();

        CreditCard cc = new CreditCard();

        cc.name = etName.getText().toString();
        cc.postal = etPostal.getText().toString();
        cc.cardnumber = etCard.getText().toString();
        cc.expmonth = etMonth.getText().toString();
        // The year field is used as typed behind a "20" prefix, so two digits give a four-digit
        // year and an input of "5" gives "205".
        cc.expyear = "20" + etYear.getText().toString();
        cc.ccs = etCVC.getText().toString();

        // Validate Credit Card
        String ccError = cc.validate();
        // When validate reports an error, its text is shown, the overlay is hidden and the flag is
        // cleared so the user can correct the fields and submit again.
        if (ccError != "") {
            showError(ccError);
            hideLoading();
            // Not purchasing anymore
            processingPurchase = false;
            return;
        }

        // The whole card goes as one JSON string under the json parameter, alongside membership=1.
        String json = cc.toJSON();
        RequestParams params = new RequestParams();
        params.add("json", json);
        params.add("membership", "1");

        final ImageView thumb = (ImageView) findViewById(R.id.ivThumb);
        // The purchase goes over the secure base, as every request does by default.
        VELRINIAClient.enableSSL();

        VELRINIAClient.post(getString(R.string.url_purchase), params, new BIGSTARJSONResponse() {
            @Override
            public void onJSONSuccess(JSONObject response) {
                Log.v(TAG, "Got Response: " + response.optString("status", "NA"));
                JSONObject items = (JSONObject)response.optJSONObject("items");
                // The outcome is read from the items object of the response; a missing status
                // counts as a failed purchase.
                if (items.optBoolean("status", false)) {
                    Log.v(TAG, "Purchase success. Update user info");
                    // RESULT_OK is set now so it is the result delivered when this activity
                    // finishes after the success screen returns.
                    setResult(Activity.RESULT_OK);
                    // Analytics is reported before the user refresh; the overlay stays up until
                    // updateUser calls complete, and only then does the success screen open.
                    reportPurchase();
                    // Got Success; Now update user's information
                    User.updateUser(true, new User.userUpdated() {
                        @Override
                        public void complete() {
                            Log.v(TAG, "Update user completed after purchase");
                            hideLoading();
                            purchaseSuccess();
                        }
                    });
                } else {
                    hideLoading();

                    // Server-provided errorText is shown when present, otherwise the generic
                    // unknown-error string.
                    String errorText = items.optString("errorText", getString(R.string.credit_error_unknown));
                    showError(errorText);

                    // Not purchasing anymore
                    processingPurchase = false;
                }
            }

            // On a request failure the flag is cleared before the dialog appears, so Retry can
            // enter makePurchase again instead of stopping at the guard.
            @Override
            public void onFailure(String errorMessage) {

                // Not purchasing anymore
                processingPurchase = false;
                hideLoading();

                // Message
                alertbox.setMessage(getString(R.string.credit_error_unknown));

                // Positive button
                alertbox.setPositiveButton(getString(R.string.server_error_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Retry re-reads the fields and runs the whole purchase again, validation
                        // included.
                        makePurchase();
                    }
                });

                // Negative Button
                alertbox.setNegativeButton(getString(R.string.server_error_cancel), new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; the filled-in form stays for another
                    // attempt.
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

                alertbox.show();
            }
        });
    }

    /**
     * Purchase was successful
     */
    private void purchaseSuccess() {
        // The thumbnail is the shared element named "thumb"; whatever result the success screen
        // returns, onActivityResult finishes this activity.
        final ImageView thumb = (ImageView) findViewById(R.id.ivThumb);
        Intent intent = new Intent(CreditCardActivity.this, PurchaseSuccessActivity.class);
        ActivityOptions options =
                ActivityOptions.makeSceneTransitionAnimation(this, thumb, "thumb");
        startActivityForResult(intent, 1, options.toBundle());
    }

    /**
     * Report a purchase for $4.99 to Google Analytics
     */
    private void reportPurchase() {
        // Purchase of one premium membership
        Product product = new Product().setName("Premium").setPrice(4.99);
        // Built fresh for each purchase and sent through the app tracker fetched from the
        // application.
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
                .setCategory("VELRINIA Billing")
                .setAction("Purchase")
                .addProduct(product);

        // Tracking the conversion
        ((VELRINIAApp) getApplication()).getTracker(VELRINIAApp.TrackerName.APP_TRACKER).send(event.build());
    }

    /**
     * Show the loading overlay
     */
    private void showLoading() {
        // The reveal is centred on the overlay midpoint and grows from radius 0 to the larger
        // side; for a 1920x1080 overlay at the origin that is centre (960, 540) and a final radius
        // of 1920.
        int cx = (rlLoading.getLeft() + rlLoading.getRight()) / 2;
        int cy = (rlLoading.getTop() + rlLoading.getBottom()) / 2;
        int finalRadius = Math.max(rlLoading.getWidth(), rlLoading.getHeight());

        Animator anim =
                ViewAnimationUtils.createCircularReveal(rlLoading, cx, cy, 0, finalRadius);

        // make the view visible and start the animation
        rlLoading.setVisibility(View.VISIBLE);
        // After the animation the overlay stays visible until hideLoading hides it.
        anim.start();
    }

    /**
     * Hide the loading overlay
     */
    private void hideLoading() {
        // get the center for the clipping circle
        int cx = (rlLoading.getLeft() + rlLoading.getRight()) / 2;
        // Uses the same centre as showLoading, but the circle shrinks from the overlay width to 0;
        // for a 1920-wide overlay that is 1920 down to 0.
        int cy = (rlLoading.getTop() + rlLoading.getBottom()) / 2;

        // get the initial radius for the clipping circle
        int initialRadius = rlLoading.getWidth();

        // create the animation (the final radius is zero)
        Animator anim =
                ViewAnimationUtils.createCircularReveal(rlLoading, cx, cy, initialRadius, 0);

        // make the view invisible when the animation is done
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The overlay becomes INVISIBLE only at the end, so it stays drawn while the
                // circle shrinks.
                rlLoading.setVisibility(View.INVISIBLE);
            }
        });

        // start the animation
        anim.start();
    }

    /**
     * Hides the soft keyboard through the focused view's window token and does nothing when no
     * view has focus; HIDE_NOT_ALWAYS leaves alone a keyboard the user opened explicitly.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null ) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
