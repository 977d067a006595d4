/*
 * Shows a titled yes/no alert built from string resource ids, and calls a listener back when yes
 * is pressed, while no just closes the alert. newInstance must be used, so that both ids live in
 * the fragment arguments.
 */
package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melvivik.android.etext.R;

/**
 * Asks a yes/no question; the listener runs only when the user answers yes.
 */
public class ConfirmationDialogFragment extends DialogFragment {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private OnConfirmListener onConfirmListener;

    /**
     * The ids go in the arguments rather than in fields because the framework rebuilds a fragment
     * through its empty constructor and restores only its arguments.
     */
    public static ConfirmationDialogFragment newInstance(int titleId, int messageId) {
        ConfirmationDialogFragment frag = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The listener is a plain field, so a fragment rebuilt after a configuration change has none
     * until this is called again, and yes then does nothing.
     */
    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("titleId"))
                .setMessage(getArguments().getInt("messageId"))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirmListener != null) {
                            onConfirmListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
