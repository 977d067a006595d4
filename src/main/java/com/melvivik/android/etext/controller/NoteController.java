/*
 * Lets the user press, drag and release notes drawn by an AnnotationViewer, and reports saves and
 * selections to an OnNoteChangeListener. Events go first to a GestureDetector with long press
 * turned off: onDown picks the note under the finger, onShowPress starts moving it if the user's
 * role allows, and onScroll drags it. handleOther ends the gesture on release, saving a moved note
 * or selecting an unmoved one. activeNote and noteEdited are shared by these callbacks, and the
 * listener must be set before any note is touched.
 */
package com.melvivik.android.etext.controller;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotationViewer;
import com.melvivik.android.etext.webservice.PearsonUrl;

public class NoteController extends GestureDetector.SimpleOnGestureListener
{
    public interface AnnotationChangeListener
    {
        public void removeAnnotationControls(boolean removeNow);
    }

    public interface OnNoteChangeListener extends AnnotationChangeListener
    {
        public void saveNote(Note note);
        public void selectNote(Note note);
    }

    /**
     * The note under the current gesture; onDown sets it, and it stays until the next down.
     */
    private Note activeNote;
    private GestureDetector gestureDetector;
    private AnnotationViewer annotationsView;
    private OnNoteChangeListener noteListener;
    /**
     * Set only by an actual drag, so a press and release without movement never saves.
     */
    private boolean noteEdited = false;

    public NoteController(Context context, AnnotationViewer annotationsView)
    {
        this.gestureDetector = new GestureDetector(context, this);
        this.gestureDetector.setIsLongpressEnabled(false);
        this.annotationsView = annotationsView;
    }

    public Note getActiveNote()
    {
        return activeNote;
    }

    public void setActiveNote(Note activeNote)
    {
        this.activeNote = activeNote;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event) || handleOther(event);
    }

    private boolean handleOther(MotionEvent e)
    {
        boolean handled = false;
        int action = e.getAction() & MotionEvent.ACTION_MASK;

        // Stop moving the note and save it
        if (action == MotionEvent.ACTION_UP && activeNote != null) {
            // Any open annotation controls are removed whenever a gesture on a note ends.
            noteListener.removeAnnotationControls(false);
            if (activeNote.isMoving()) {
               activeNote.setMoving(false);
               saveNote(activeNote);
            } else {
                // If Note not currently moving select it 
                selectNote(activeNote);
            }
            handled = true;
        } else if (activeNote != null) {
            // While a note is under the finger, every other event is claimed so the gesture is not
            // passed on.
            handled = true;
        }

        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
        // Start moving the note only if none is currently moving
        if (activeNote == null || !activeNote.isMoving()) {
            // The note is hit-tested again at the press point rather than reusing onDown's result.
            Note note = annotationsView.selectNote(e.getX(), e.getY());
            // Role 3 may move any note; role 2 only notes that aren't shared.
            if (note != null && (PearsonUrl.getRoleId() == 3 || 
                    (PearsonUrl.getRoleId() == 2 && !note.isShared()))) {
                noteListener.removeAnnotationControls(false);            
                activeNote = note;
                activeNote.setMoving(true);
            }
            // The view is redrawn even when no note was picked up.
            this.annotationsView.invalidate();
        }
    }

    @Override
    public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY)
    {
        // Move the note if one is currently moving
        if (activeNote != null && activeNote.isMoving()) {
            noteEdited = true;
            // The note is placed at the current finger position rather than shifted by the scroll
            // distance.
            annotationsView.moveNote(activeNote, new PointF(e.getX(), e.getY()));
            annotationsView.invalidate();
            return true;
        }

        return false;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Replaces activeNote on every down, clearing it when the touch misses all notes;
        // returning true claims the gesture only for a hit.
        activeNote = annotationsView.selectNote(e.getX(), e.getY());
        return activeNote != null;
    }

    private void saveNote(Note note)
    {
        // Example: press, drag and release sets noteEdited in onScroll, so the save goes out and
        // the flag resets; a press that starts moving but is released without a drag saves nothing
        // and is not selected.
        if (note != null && noteEdited) {
            noteEdited = false;
            Log.d("NoteController", "saving note " + note);
            noteListener.saveNote(note);
        }
    }

    private void selectNote(Note note)
    {
        noteListener.selectNote(note);
    }

    public boolean showNewAnnotationPopup()
    {
        // Returns false only while the active note is being moved; with no active note or a
        // stationary one it returns true.
        boolean show = (activeNote == null);

        if (activeNote != null && !activeNote.isMoving()) {
            show = true;
        }

        return show;
    }

    public void setOnNoteChangeListener(OnNoteChangeListener noteListener)
    {
        this.noteListener = noteListener;
    }

    public void setAnnotationsView(AnnotationViewer annotationsView)
    {
        this.annotationsView = annotationsView;
    }
}
