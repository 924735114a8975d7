/*
 * Shows the popup layout with an "Ad  Loading..." label while a three-second countdown runs, then
 * closes itself and shows the interstitial that AdHelper supplies once the countdown ends.
 */
package com.velrinia.tv.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.velrinia.tv.R;
import com.velrinia.tv.utils.AdHelper;
import com.google.android.gms.ads.InterstitialAd;

public class AdsShow extends AppCompatActivity {
    InterstitialAd InterstitialAd;
    CountDownTimer CDT;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);
        InterstitialAd = AdHelper.getInterstitial();
        TextView view = (TextView) findViewById(R.id.txt_data);
        // this will make a 3000 milliseconds = 3 seconds timer
        // with 1000 = 1 second interval
        int i[] = {3};
        // A 3000 ms countdown with a 1000 ms interval: onTick sets the same label each time, and
        // onFinish runs once the full three seconds have elapsed.
        CDT = new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
                view.setText("Ad  Loading...");
                i[0]--;
            }

            public void onFinish() {
               finish();
                InterstitialAd.show();
            }
        }.start();
    }

}
