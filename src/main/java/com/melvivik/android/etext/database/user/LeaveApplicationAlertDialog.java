/*
 * Confirms leaving with a non-cancelable dialog that has a title, a message view, a Cancel button
 * and an OK button whose action the caller supplies. Everything is set on a held Builder, and
 * show() builds a new dialog from it, so setOnPositiveClick only takes effect if called before
 * show().
 */
package com.melvivik.android.etext.database.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melvivik.android.etext.R;

/**
 * Dialog asking the user to confirm leaving the application
 */

public class LeaveApplicationAlertDialog extends AlertDialog
{
    AlertDialog.Builder mBuilder;
    TextView mLeaveMessage;


    public LeaveApplicationAlertDialog(final Context context)
    {
        super(context);
        mBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent and attachToRoot false returns the layout's root view,
        // which is then cast, so leaving_message's root must be a TextView.
        mLeaveMessage = (TextView)inflater.inflate(R.layout.leaving_message, null, false);
        mBuilder
            .setView(mLeaveMessage)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel())
            .setTitle(R.string.leaving_etext);
    }


    public void setOnPositiveClick(DialogInterface.OnClickListener optionClick)
    {
        mBuilder.setPositiveButton(android.R.string.ok, optionClick);
    }

    @Override
    public void show()
    {
        mBuilder.create().show();
    }


}
