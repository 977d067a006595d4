/*
 * Wraps a spinning, message-only ProgressDialog in a dialog fragment. newInstance stores the
 * message resource id and the cancel flag in the argument Bundle, so they survive recreation of
 * the fragment, and onCreateDialog reads them back when it builds the dialog.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.util.Log;

public class IndeterminateProgressDialogFragment extends DismissHackDialogFragment
{


    /**
     * Defaults to a dialog without a cancel button.
     */
    public static IndeterminateProgressDialogFragment newInstance(int messageId) {
        return newInstance(messageId, false);
    }

    public static IndeterminateProgressDialogFragment newInstance(int messageId, boolean isCancelable) {
        IndeterminateProgressDialogFragment frag = new IndeterminateProgressDialogFragment();
        frag.setArguments(messageId, isCancelable);
        return frag;
    }

    protected void setArguments(int messageId, boolean isCancelable) {
        Bundle args = new Bundle();
        args.putInt("messageId", messageId);
        args.putBoolean("isCancelable", isCancelable);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        ProgressDialog pd = new ProgressDialog(activity);

        // Touching outside never dismisses it; the optional cancel button is the only way out
        // offered.
        pd.setCanceledOnTouchOutside(false);

        if (getArguments().getBoolean("isCancelable")) {

            pd.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Log.d("Pearson IndeterminateProgressDialogFragment", "Cancel!");
                    // Cancel finishes the whole host activity, not just the dialog.
                    getActivity().finish();
                }
            });
        }

        // The stored id must be a valid string resource, or getString throws.
        pd.setMessage(activity.getResources().getString(getArguments().getInt("messageId")));
        pd.setIndeterminate(true);

        return pd;
    }
}
