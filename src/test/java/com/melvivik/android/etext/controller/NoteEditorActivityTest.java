/*
 * Starts the note editor directly with the DESCRIPTION and IS_SHARED extras and checks what it
 * returns on save. The role type stored for the current user decides whether the private/shared
 * choice is shown, and the incoming text's <br /> breaks appear in the field as newlines.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.melvivik.android.etext.R;

/** The note editor as the reader and the notes manager start it: extras DESCRIPTION and IS_SHARED in and out. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorActivityTest {

    @Test
    public void anInstructorEditsTheTextAndSharesTheNote() {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        // Role type 3 goes into the preferences named after the current user id before the editor
        // is built; with it the editor shows the private/shared radio group, which the student in
        // ReaderAnnotationsTest sees GONE.
        app.getSharedPreferences(Integer.toString(app.getUserId()), 0).edit().putInt("roletypeid", 3).commit();
        Intent intent = new Intent(app, NoteEditorActivity.class).putExtra("DESCRIPTION", "Cells divide<br />by mitosis")
                .putExtra("IS_SHARED", false);
        NoteEditorActivity editor = Robolectric.buildActivity(NoteEditorActivity.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.editDescription);
        assertEquals("Cells divide\nby mitosis", text.getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.radioGroupPrivateShared).getVisibility());
        // IS_SHARED false preselects Private.
        assertTrue(((RadioButton) editor.findViewById(R.id.radioPrivate)).isChecked());

        text.setText("Cells divide by meiosis too");
        editor.findViewById(R.id.radioShared).performClick();
        editor.findViewById(R.id.save).performClick();

        // Save finishes the editor with RESULT_OK, returning the edited text and the share choice
        // under the same keys it was started with.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("Cells divide by meiosis too", result.getStringExtra("DESCRIPTION"));
        assertTrue(result.getBooleanExtra("IS_SHARED", false));
    }
}
