/*
 * Shows a language-choice screen whose English row shows a confirmation toast when tapped.
 */
package com.velrinia.tv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velrinia.tv.R;

public class LanguageFragment extends Fragment implements View.OnClickListener {

    private Context context;

    /**
     * Returns a new fragment with no arguments set.
     */
    public static final LanguageFragment newInstance() {
        LanguageFragment language = new LanguageFragment();
        return language;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("Fragment", "LanguageFragment");
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_language, container, false);

        LinearLayout llEnglish = (LinearLayout) view.findViewById(R.id.ll_language_english);
        // Only the English row is registered with this fragment's click handler.
        llEnglish.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Each case only shows a toast; no language setting is stored or applied here.
        switch (v.getId()) {
            case R.id.ll_language_english:
                Toast.makeText(context, "English has been set as default language.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_language_spanish:
                Toast.makeText(context, "Idioma configurado en español.", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
