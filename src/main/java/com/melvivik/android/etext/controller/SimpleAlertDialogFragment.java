/*
 * The title and message resource ids travel in the fragment arguments, and onCreateDialog reads
 * them back when it builds the dialog. Both ways of closing, the OK click and onCancel, go through
 * notifyDismissed, so the listener gets one call whichever way the alert closes.
 */
package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Alert with a title, a message and an OK button. The listener runs when the user closes it,
 * with OK or by cancelling.
 */
public class SimpleAlertDialogFragment extends DialogFragment {

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Null until setOnDismissListener runs; closing the alert then notifies no one. As a plain
     * field it is not part of the arguments bundle.
     */
    private OnDismissListener onDismissListener;

    /**
     * The keys "titleId" and "messageId" must match the ones onCreateDialog reads.
     */
    public static SimpleAlertDialogFragment newInstance(int titleId, int messageId) {
        SimpleAlertDialogFragment frag = new SimpleAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        frag.setArguments(args);
        return frag;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt("titleId"))
                .setMessage(getArguments().getInt("messageId"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyDismissed();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyDismissed();
    }

    /**
     * The null check lets the alert be shown without a listener.
     */
    private void notifyDismissed() {
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
