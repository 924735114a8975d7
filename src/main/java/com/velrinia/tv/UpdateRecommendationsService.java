/*
 * Refreshes the recommendation row on the TV home screen. For each intent it first records a usage
 * count and device details in the VELRINIAPrefs preferences and initialises the network client. It
 * then requests up to five featured films and posts one ongoing recommendation notification per
 * film, each opening that film's movie screen on top of its parent stack. The work runs on the
 * IntentService worker thread, where the blocking poster download in buildRecommendation may run.
 */
package com.velrinia.tv;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velrinia.tv.model.Film;
import com.velrinia.tv.model.FilmList;
import com.velrinia.tv.network.VELRINIAClient;
import com.velrinia.tv.network.VELRINIAResponse;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.Header;

public class UpdateRecommendationsService extends IntentService {
    private static final String TAG = "Update Recommendations";

    /**
     * Used both in the request path and as a cap in buildRecommendations, so a longer reply still
     * yields at most five cards.
     */
    private static final int MAX_RECOMMENDATIONS = 5;

    private static String EXTRA_BACKGROUND_IMAGE_URL = "BACKGROUND_IMAGE";

    private NotificationManager mNotificationManager;
    private FilmList filmList;

    public UpdateRecommendationsService() {
        super("UpdateRecommendationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset for each intent; it is replaced only when the fetch succeeds.
        filmList = new FilmList();
        // Device and product values are written before VELRINIAClient.init receives the same
        // preferences.
        setUserDefaultsAndPreferences(this.getSharedPreferences("VELRINIAPrefs", MODE_PRIVATE));
        VELRINIAClient.init(this.getSharedPreferences("VELRINIAPrefs", MODE_PRIVATE), this);
        Log.v(TAG, "Calling network from intent.");
        VELRINIAClient.getSync("featuredFilms/limit/" + MAX_RECOMMENDATIONS, null, new VELRINIAResponse(FilmList.class) {
            @Override
            public void onJSONSuccess(Object result) {
                filmList = (FilmList) result;
                buildRecommendations();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only a log line is written; existing recommendation cards are left as
                // they are.
                Log.v(TAG, "Error getting movies for recomendation service");
            }
        });
    }

    private void buildRecommendations() {
        int count = 0;
        try {
            // count tracks i and stops the loop after five films. An IOException from one film's
            // poster stops the whole loop, so later films get no card.
            for (int i = 0; i < filmList.getSize(); i++) {
                buildRecommendation(getApplicationContext(), filmList.getFilm(i));
                count++;
                if (count >= MAX_RECOMMENDATIONS) {
                    break;
                }
            }
            Log.v(TAG, "Updated VELRINIA recommendations");
        } catch (IOException e) {
            Log.e(TAG, "Unable to update recommendation", e);
        }
    }

    /**
     * Create a recommendation card and notify the recommendation row on Home.
     */
    public Notification buildRecommendation(Context context, Film movie)
            throws IOException {
        // The manager is set back to null after each notify, so it is looked up again for every
        // card.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        }
        Bundle extras = new Bundle();
        // The extra is added only when the film has a background URI; the value stored is
        // getBackgroundImageUrl.
        if (movie.getBackgroundImageURI() != null) {
            extras.putString(EXTRA_BACKGROUND_IMAGE_URL, movie.getBackgroundImageUrl());
        }

        // A blocking download; a failure throws IOException to buildRecommendations.
        Bitmap poster = Picasso.with(this)
                .load(movie.getThumbnail())
                .get();

        Notification notification = new NotificationCompat.BigPictureStyle(new NotificationCompat.Builder(context)
                .setContentTitle(movie.getTitle())
                .setContentText(movie.getDescription())
                .setContentInfo(getString(R.string.app_name))
                .setPriority(movie.getPriority())
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setLargeIcon(poster)
                .setSmallIcon(R.drawable.ic_local_movies_grey600_48dp)
                .setContentIntent(buildPendingIntent(movie.getId()))
                .setExtras(extras))
                .build();

        // The notification id is the film id, so posting the same film again updates its card
        // instead of adding a second one.
        mNotificationManager.notify(movie.getId(), notification);
        mNotificationManager = null;
        return notification;
    }

    private PendingIntent buildPendingIntent(long id) {
        Intent detailsIntent = new Intent(this, MoviesActivity.class);
        // The movie screen receives the film id under "id" here, not a Film object.
        detailsIntent.putExtra("id", id);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MoviesActivity.class);
        stackBuilder.addNextIntent(detailsIntent);
        // Ensure a unique PendingIntents, otherwise all recommendations end up with the same
        // PendingIntent
        detailsIntent.setAction(Long.toString(id));

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent; FLAG_IMMUTABLE
        // stops the receiver from changing the intent.
        PendingIntent intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return intent;
    }

    private void setUserDefaultsAndPreferences(final SharedPreferences sharedPref) {
        String cpuName;
        try {
            // The field is read by reflection, so if it is missing or unreadable the value falls
            // back to "N/A".
            cpuName = String.valueOf(Build.class.getDeclaredField("CPU_ABI").get(null));
        } catch (Exception ex) {
            cpuName = "N/A";
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        // RATEAPP counts service runs, so 0 becomes 1 on the first run. A value of -1 is left
        // unchanged.
        int EnforceInt = sharedPref.getInt("RATEAPP", 0);
        if (EnforceInt != -1) {
            EnforceInt++;
            editor.putInt("RATEAPP", EnforceInt);
            editor.commit();
        }
        // A new id is built when the stored one matches a default value. It is the Android ID, an
        // underscore and the Wi-Fi MAC address, and HD is switched off at the same time.
        String device_id = sharedPref.getString("device_id", "#FFFFFF");
        if (device_id == "#FFFFFF" || device_id == "ffffff") {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            Log.v("VELRINIA", "Wifi Status : "
                    + wInfo.toString());
            String macAddress = wInfo.getMacAddress();
            device_id = Settings.Secure.getString(
                    this.getContentResolver(), Settings.Secure.ANDROID_ID);
            editor.putString("device_id", device_id + "_" + macAddress);
            editor.putBoolean("enable_hd", false);
        }
        // These edits, along with device_id and enable_hd, are saved only by the commit after
        // product is encoded; if encoding throws, none of them is stored.
        editor.putString("cpu", cpuName);
        String product = Build.PRODUCT;
        try {
            // The product name is URL-encoded before it is stored; for example, a space becomes
            // "+".
            product = URLEncoder.encode(product, "UTF-8");
            editor.putString("product", product);
            editor.commit();
        } catch (Exception ex) {
            Log.v("On Search Click",
                    "Error encoding URL");
        }
    }
}
