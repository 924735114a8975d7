/*
 * Shows AdMob banner and interstitial ads unless the stored session belongs to a premium user, and
 * can open the movie detail screen after an interstitial. Interstitials are rationed by a counter
 * stored under "interstitial" in the "AdPref" preferences file: displayInterstitial reads and
 * bumps it, preloads an ad one call early, and hands off to Aerservecall. Aerservecall opens the
 * AdsShow screen, resets the counter to 1 and navigates once the ad closes or fails to load. The
 * static mInterstitialAd is shared across calls so an ad preloaded on one call can be used on the
 * next, and getInterstitial exposes it.
 */
package com.velrinia.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.AdsShow;
import com.velrinia.tv.activities.MovieDetailActivity;
import com.velrinia.tv.models.Film;
import com.velrinia.tv.session.User;
import com.velrinia.tv.session.UserSessionManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

    static final String PREFS_NAME = "AdPref";
    /**
     * One shared interstitial for the process; each new request replaces it, and Aerservecall's
     * listener attaches to whichever instance is current.
     */
    private static InterstitialAd mInterstitialAd;

    public static void displayBanner(final Context mContext, String adUnitId, AdView mAdView) {

        UserSessionManager manager = new UserSessionManager(mContext);
        User user = manager.getUserSession();

        // Premium users get no banner; a null session still gets ads.
        if (user != null && user.isPremium()) {
            return;

        }

        AdRequest adRequest = new AdRequest.Builder().build();

        if (mAdView != null) {
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    Log.d("EVENT", "AddLOADED");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Log.d("EVENT", String.valueOf(errorCode));
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.d("EVENT", "ONADOPENED");
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    Log.d("EVENT", "on_AD_LEFT_APPLICATION");
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Log.d("EVENT", "AddClosed");
                }
            });
        }

    }

    public static void displayBannerRectangle(final Context mContext, String adUnitId, AdView mAdView) {
        UserSessionManager manager = new UserSessionManager(mContext);
        User user = manager.getUserSession();
        if (user != null && user.isPremium()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();

        // Same premium check as displayBanner, but loads without a listener.
        if (mAdView != null)
            mAdView.loadAd(adRequest);
    }

    public static void displayInterstitial(final Activity mActivity, final Film item, final boolean goToMovieDetails) {
        UserSessionManager manager = new UserSessionManager(mActivity);
        User user = manager.getUserSession();
        // Premium users skip the ad and, when asked, go straight to the movie details.
        if (user != null && user.isPremium()) {
            if (goToMovieDetails)
                startMovieDetailsCopy(item, mActivity);
            return;
        }
        SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME, 0);
        // Counter of interstitial requests
        SharedPreferences.Editor editor = settings.edit();

        // -1 means no counter has been stored yet.
        int active = settings.getInt("interstitial", -1);

        // From a fresh start: call 1 reads -1, loads an ad and goes through Aerservecall, leaving
        // the counter at 1; calls 2 to 5 raise it to 2, 3, 4, 5 and navigate with no ad; call 6
        // reads 5, preloads an ad and stores 6; call 7 reads 6, takes the else branch, and
        // Aerservecall resets to 1, so an ad comes every sixth call.
        if (active < 6) {
            if (active == -1) {
                // Stored as 0 here, but Aerservecall overwrites it with 1 before returning.
                active++;
                editor.putInt("interstitial", active);
                editor.commit();
                mInterstitialAd = new InterstitialAd(mActivity);
                mInterstitialAd.setAdUnitId(mActivity.getString(R.string.adMob_adunitID_interstitial));
                AdRequest adRequest = new AdRequest.Builder().build();
                // Load ads into Interstitial Ads
                mInterstitialAd.loadAd(adRequest);

                Aerservecall(editor, mActivity, active, goToMovieDetails, item);
                return;
            } else if (active == 5) {
                mInterstitialAd = new InterstitialAd(mActivity);
                mInterstitialAd.setAdUnitId(mActivity.getString(R.string.adMob_adunitID_interstitial));
                AdRequest adRequest1 = new AdRequest.Builder().build();
                // Load ads into Interstitial Ads
                mInterstitialAd.loadAd(adRequest1);
            }

            active++;
            editor.putInt("interstitial", active);
            editor.commit();

            // On counts 0 to 5 no ad is shown, so navigation happens here instead of in an ad
            // callback.
            if (goToMovieDetails)
                startMovieDetailsCopy(item, mActivity);

            return;

        } else {

            // Reuses mInterstitialAd loaded at count 5; this branch also runs when the counter is
            // 6 or more. A new request is made when that ad is missing or its load has ended
            // without an ad.
            if (mInterstitialAd == null || (!mInterstitialAd.isLoaded() && !mInterstitialAd.isLoading())) {
                mInterstitialAd = new InterstitialAd(mActivity);
                mInterstitialAd.setAdUnitId(mActivity.getString(R.string.adMob_adunitID_interstitial));
                // Load ads into Interstitial Ads
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
            // Called whether or not the ad has finished loading; navigation then waits for the
            // ad's close or failure callback.
            Aerservecall(editor, mActivity, active, goToMovieDetails, item);
        }

    }

    /**
     * Opens AdsShow, resets the counter to 1 and attaches a listener to the current shared ad. The
     * movie screen opens only from onAdFailedToLoad or onAdClosed, and only when navigate is true.
     */
    private static void Aerservecall(SharedPreferences.Editor edi, final Activity mActivity, int active, boolean goToMovieDetails, final Film item) {
        ShowProgress(mActivity);
        edi.putInt("interstitial", 1);
        edi.commit();
        // Copied into a final local so the anonymous listener can capture it.
        final boolean navigate = goToMovieDetails;
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("INTERSTIATIAL", "onAdLoaded");
                if (!mInterstitialAd.isLoaded()) {
                    Log.d("INTERSTIATIAL", "The interstitial wasn't loaded yet.");
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("INTERSTIATIAL", String.valueOf(errorCode));

                // A failed load still opens the detail screen when navigate is true.
                if (navigate)
                    startMovieDetailsCopy(item, mActivity);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the interstitial ad is displayed.
                Log.d("INTERSTIATIAL", "AdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("INTERSTIATIAL", "ADLeft");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                Log.d("INTERSTIATIAL", "AdClosed");
                // When an ad is shown, closing it is what opens the movie screen.
                if (navigate)
                    startMovieDetailsCopy(item, mActivity);
            }
        });
    }

    private static void ShowProgress(Activity mActivity) {

        Intent intent = new Intent(mActivity, AdsShow.class);
        mActivity.startActivity(intent);
    }

    public static InterstitialAd getInterstitial() {
        return mInterstitialAd;
    }

    /**
     * Passes the Film under the "film" extra to MovieDetailActivity.
     */
    private static void startMovieDetailsCopy(Film item, Activity mActivity) {
        Intent yourIntent = new Intent(mActivity, MovieDetailActivity.class);
        yourIntent.putExtra("film", item);
        mActivity.startActivity(yourIntent);
    }
}
