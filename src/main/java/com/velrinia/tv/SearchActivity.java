package com.velrinia.tv;

import android.app.Activity;
import android.os.Bundle;

/**
 * The TV search screen: its layout holds SearchFragment.
 */
public class SearchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout declares the fragment, so none is added in code.
        setContentView(R.layout.activity_search);
    }
}
