/*
 * Shows a single plan button. A click builds arguments naming plan 1 with an empty promo code, and
 * the hosting SettingsActivity swaps in PurchaseMembershipFragment.
 */
package com.velrinia.tv.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrinia.tv.R;
import com.velrinia.tv.activities.SettingsActivity;

/**
 * The membership plan to buy (the premium one, plan 1); choosing it opens the card details.
 */
public class ChoosePlanFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_plan, container, false);
        view.findViewById(R.id.btn_choose_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replaceFragment hands these "plan" and "promo" values to
                // PurchaseMembershipFragment as its arguments. The cast below requires the host
                // activity to be SettingsActivity.
                Bundle bundle = new Bundle();
                bundle.putInt("plan", 1);
                bundle.putString("promo", "");
                ((SettingsActivity) getActivity()).replaceFragment(new PurchaseMembershipFragment(), bundle);
            }
        });
        return view;
    }
}
