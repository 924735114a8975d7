package com.velrinia.tv.activities;

import android.app.Activity;
import android.os.Bundle;

import com.velrinia.tv.R;

/**
 * The launcher: the TV home screen, whose layout holds MainFragment.
 */
public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainFragment comes from the layout. This activity adds nothing itself.
        setContentView(R.layout.activity_main);
    }
}
