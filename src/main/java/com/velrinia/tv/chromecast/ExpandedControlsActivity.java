package com.velrinia.tv.chromecast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

/**
 * The controls of the film playing on a cast device, opened once the device reports it.
 */
public class ExpandedControlsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself. Adding again would
        // stack a second controller.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MiniControllerFragment()).commit();
        }
    }
}
