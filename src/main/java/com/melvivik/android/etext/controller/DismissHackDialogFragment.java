package com.melvivik.android.etext.controller;

import android.app.DialogFragment;

/**
 * A dialog fragment that, when retained, keeps its dialog across a configuration change instead
 * of letting the dialog's dismiss message remove the fragment.
 */
public class DismissHackDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
