package com.velrinia.tv.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.velrinia.tv.R;
import com.velrinia.tv.fragments.ChoosePlanFragment;
import com.velrinia.tv.fragments.MembershipFragment;
import com.velrinia.tv.utils.Utils;

/**
 * The membership settings: the membership page, or with the extra "pay" the plan to buy; the
 * fragments it hosts move on with replaceFragment.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the views inflate with the previous theme.
        Utils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_authentication);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Non-null only because setSupportActionBar ran above, so keep that order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        if (getIntent().hasExtra("pay")) {
            replaceFragment(new ChoosePlanFragment(), null);
        } else {
            replaceFragment(MembershipFragment.newInstance(), null);
        }
    }

    public void replaceFragment(Fragment fragment, Bundle bundle) {
        if (bundle != null)
            fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // A new fragment's getTag() is null, so pages are added without a tag.
        fragmentTransaction.replace(R.id.content, fragment, fragment.getTag());
        // Every page, the first one too, goes on the back stack. That is why onBackPressed treats
        // a count of 1 as the root.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /** The first page is the root: back from it closes the screen. */
    @Override
    public void onBackPressed() {
        // Popping the last entry would leave an empty content area, so the screen closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
