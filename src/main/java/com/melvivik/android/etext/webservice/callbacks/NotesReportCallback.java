/*
 * Receives the list of notes for the notes report once fetched.
 */
package com.melvivik.android.etext.webservice.callbacks;

import com.melvivik.android.etext.model.Note;

public abstract class NotesReportCallback {
    public abstract void notesReportFetchCompleted(Note.NoteList noteList);
}
