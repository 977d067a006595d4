/*
 * Told which note was deleted once the deletion has completed.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Note;

public abstract class DeleteNoteCallback {
    public abstract void noteDeleted(Note note);
}
