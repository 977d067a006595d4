package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melvivik.android.etext.R;

/** The note editor as the reader and the notes manager start it: extras DESCRIPTION and IS_SHARED in and out. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {

    @Test
    public void anInstructorEditsTheTextAndSharesTheNote() {
        NoteEditorActivity editor = open(3, "Cells divide<br />by mitosis", false);
        EditText text = editor.findViewById(R.id.editDescription);
        assertEquals("Cells divide\nby mitosis", text.getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.radioGroupPrivateShared).getVisibility());
        assertTrue(((RadioButton) editor.findViewById(R.id.radioPrivate)).isChecked());

        text.setText("Cells divide by meiosis too");
        editor.findViewById(R.id.radioShared).performClick();
        editor.findViewById(R.id.save).performClick();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("Cells divide by meiosis too", result.getStringExtra("DESCRIPTION"));
        assertTrue(result.getBooleanExtra("IS_SHARED", false));
    }

    @Test
    public void aStudentCannotShareAndANewNoteStartsEmpty() {
        NoteEditorActivity editor = open(2, null, false);
        assertEquals("", ((EditText) editor.findViewById(R.id.editDescription)).getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.radioGroupPrivateShared).getVisibility());

        editor.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("", shadowOf(editor).getResultIntent().getStringExtra("DESCRIPTION"));
        assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("IS_SHARED", true));
    }

    @Test
    public void deleteAsksFirstAndCancelLeavesTheNote() {
        NoteEditorActivity editor = open(2, "Genes", false);
        editor.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this note?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(3, shadowOf(editor).getResultCode());

        NoteEditorActivity other = open(2, "Genes", false);
        ((EditText) other.findViewById(R.id.editDescription)).setText("Changed");
        other.findViewById(R.id.cancel).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    /** Opens the editor for a user of that role (2 student, 3 instructor) on a note. */
    private static NoteEditorActivity open(int role, String description, boolean shared) {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Integer.toString(app.getUserId()), 0).edit().putInt("roletypeid", role).commit();
        Intent intent = new Intent(app, NoteEditorActivity.class).putExtra("IS_SHARED", shared);
        if (description != null)
            intent.putExtra("DESCRIPTION", description);
        return Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
    }
}
