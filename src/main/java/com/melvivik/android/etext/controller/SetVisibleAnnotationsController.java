package com.melvivik.android.etext.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.melvivik.android.etext.R;

/**
 * Lets the user show or hide the links, notes and highlights of the open book. The current
 * settings come in the intent's "FragmentViewControllerExtras" bundle. Each change is saved back
 * into that bundle and broadcast as "Annotation Visibility Changed" with the one changed extra.
 */
public class SetVisibleAnnotationsController extends FragmentViewController {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_visible_annotations, container, false);

        Bundle extras = getActivity().getIntent().getBundleExtra("FragmentViewControllerExtras");
        if (extras == null) extras = new Bundle();

        bindToggle(v, R.id.view_control_links, "Show Links", extras);
        bindToggle(v, R.id.view_control_notes, "Show Notes", extras);
        bindToggle(v, R.id.view_control_highlights, "Show Highlights", extras);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        NavigationController activity = (NavigationController) getActivity();
        activity.setNavTitle(getString(R.string.view_control_title));
        activity.showOptionButton(false);
    }

    private void bindToggle(View layout, int id, final String key, final Bundle extras) {
        CompoundButton toggle = (CompoundButton) layout.findViewById(id);
        // Everything shows unless the reader said otherwise. The state is set before the listener,
        // so it is not broadcast back.
        toggle.setChecked(extras.getBoolean(key, true));
        toggle.setOnCheckedChangeListener((button, isChecked) -> {
            extras.putBoolean(key, isChecked);
            getActivity().sendBroadcast(new Intent("Annotation Visibility Changed").putExtra(key, isChecked));
        });
    }
}
