package com.melvivik.android.etext.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Horizontal progress dialog from 0 to 100 whose message comes from the subclass; the subclass
 * feeds it through getProgressDialog().setProgress.
 */
public abstract class ProgressDialogFragment extends DismissHackDialogFragment {

    protected abstract CharSequence getProgressMessage();

    public ProgressDialog getProgressDialog() {
        return (ProgressDialog) getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(getProgressMessage());
        return pd;
    }
}
