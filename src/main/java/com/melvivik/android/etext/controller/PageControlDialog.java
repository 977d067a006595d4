package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.view.TouchOutsideDismissableDialog;

/**
 * Asks for a printed page number. It starts with the current page label from the extra
 * "PageNumber" and returns the typed page number under the same extra with RESULT_OK.
 */
public class PageControlDialog extends TouchOutsideDismissableDialog {

    private EditText pageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_control_dialog);
        setTitle(R.string.page_control_title);

        pageField = (EditText) findViewById(R.id.page_control_pageField);
        CharSequence pageNumber = getIntent().getCharSequenceExtra("PageNumber");
        if (pageNumber != null) {
            pageField.setText(pageNumber);
        }
        pageField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                confirm();
                return true;
            }
            return false;
        });

        findViewById(R.id.page_control_confirm).setOnClickListener((view) -> confirm());
        findViewById(R.id.page_control_cancel).setOnClickListener((view) -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    private void confirm() {
        String pageNumber = pageField.getText().toString().trim();
        // An empty field leaves the dialog open.
        if (pageNumber.length() > 0) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("PageNumber", pageNumber));
            finish();
        }
    }

    @Override
    public TouchOutsideDismissableDialog.Stash getStash() {
        // Nothing runs in the background here.
        return null;
    }
}
