package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.melvivik.android.etext.R;

import roboguice.activity.RoboActivity;

/**
 * Edits the text of a note as plain text, and lets instructors choose whether it is shared.
 * It takes the extras DESCRIPTION (HTML) and IS_SHARED, and returns them with RESULT_OK on save,
 * result code 3 to delete the note, or RESULT_CANCELED to leave it unchanged.
 */
public class NoteEditorActivity extends RoboActivity {

    private EditText description;
    private RadioButton shared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_editor);

        Intent intent = getIntent();
        String desc = intent.getStringExtra("DESCRIPTION");
        boolean isShared = intent.getBooleanExtra("IS_SHARED", false);

        description = (EditText) findViewById(R.id.editDescription);
        // Line breaks come as <br /> and other markup is dropped; the caller turns newlines back.
        if (desc != null) {
            description.setText(Html.fromHtml(desc).toString().trim());
        }

        shared = (RadioButton) findViewById(R.id.radioShared);
        ((RadioButton) findViewById(isShared ? R.id.radioShared : R.id.radioPrivate)).setChecked(true);
        // Only instructors may share notes; others keep the note's current setting.
        if (!((PearsonApplication) getApplication()).isInstructor()) {
            findViewById(R.id.radioGroupPrivateShared).setVisibility(View.GONE);
        }

        findViewById(R.id.save).setOnClickListener((view) -> {
            Intent result = new Intent();
            result.putExtra("DESCRIPTION", description.getText().toString());
            result.putExtra("IS_SHARED", shared.isChecked());
            setResult(Activity.RESULT_OK, result);
            finish();
        });

        findViewById(R.id.delete).setOnClickListener((view) -> new AlertDialog.Builder(this)
                .setMessage(R.string.note_delete_confirmation)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // 3 tells the caller to delete the note
                    setResult(3);
                    finish();
                })
                .setNegativeButton(R.string.no, null)
                .show());

        findViewById(R.id.cancel).setOnClickListener((view) -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }
}
