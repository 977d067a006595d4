package com.melvivik.android.etext.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melvivik.android.etext.database.asynctasks.SaveHighlight;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotationViewer;

/**
 * Lets the user edit their own highlights. A press on a highlight selects it, dragging moves it,
 * dragging one of the selected highlight's handles resizes it, and lifting the finger offers the
 * delete popup. A new or changed highlight is saved when it is released, or when the user turns
 * to something else before touching it.
 */
public class HighlightController extends GestureDetector.SimpleOnGestureListener
{
    public interface OnHighlightChangeListener extends NoteController.AnnotationChangeListener
    {
        public void showDeleteHighlightPopup(Highlight highlight);
        public void removeDeletePopup(boolean keepPopups);
    }

    private Highlight activeHighlight;
    private GestureDetector gestureDetector;
    private AnnotationViewer annotationsView;
    private DataStore dataStore;
    private ActiveBook activeBook;
    private OnHighlightChangeListener highlightListener;

    // True from a press on the active highlight until the finger lifts
    private boolean touching = false;
    private boolean resizing = false;
    private boolean dragging = false;
    // Page offset from the highlight's origin to the press, kept while moving it
    private Point touchOffset;
    // The active highlight is new or has changed since it was last saved
    private boolean highlightEdited = false;

    public HighlightController(Context context, AnnotationViewer annotationsView, DataStore dataStore,
            ActiveBook activeBook)
    {
        this.gestureDetector = new GestureDetector(context, this);
        // A held press stays a press, so lifting it still offers the delete popup.
        this.gestureDetector.setIsLongpressEnabled(false);
        // Without double-tap handling, a drag that quickly follows a tap still moves the highlight.
        this.gestureDetector.setOnDoubleTapListener(null);
        this.annotationsView = annotationsView;
        this.dataStore = dataStore;
        this.activeBook = activeBook;
    }

    public Highlight getActiveHighlight()
    {
        return activeHighlight;
    }

    /**
     * A highlight that has never been saved (id 0) counts as edited, so it is saved once the user
     * lets go of it. A changed highlight being replaced by another is saved first; null (after a
     * delete) drops the active one unsaved.
     */
    public void setActiveHighlight(Highlight highlight)
    {
        if (highlight != null && highlight != activeHighlight) {
            saveHighlight(activeHighlight);
        }
        activeHighlight = highlight;
        highlightEdited = (highlight != null && highlight.getHighlightId() == 0);
        touching = false;
        dragging = false;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event) || handleOther(event);
    }

    private boolean handleOther(MotionEvent e)
    {
        if (!touching) {
            return false;
        }

        int action = e.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            if (dragging) {
                dragging = false;
                annotationsView.checkHighlightBounds(activeHighlight);
            }
            activeHighlight.setEditMode(Highlight.EDIT_MODE_RESIZE);
            saveHighlight(activeHighlight);
            highlightListener.showDeleteHighlightPopup(activeHighlight);
            annotationsView.invalidate();
        }
        // Every event of a gesture on the highlight is consumed so the page does not scroll.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        PointF touch = new PointF(e.getX(), e.getY());
        touching = false;
        dragging = false;

        // The handles reach past the highlight's edges, so they are tried before the highlights.
        resizing = activeHighlight != null && activeHighlight.isEditing()
                && annotationsView.isTouchWithinHighlightHandles(touch, activeHighlight);
        Highlight touched = resizing ? activeHighlight : annotationsView.selectHighlight(e.getX(), e.getY());

        if (touched != activeHighlight) {
            if (activeHighlight != null) {
                saveHighlight(activeHighlight);
                activeHighlight.setEditMode(Highlight.EDIT_MODE_NONE);
            }
            activeHighlight = touched;
            highlightEdited = false;
        }
        if (touched == null) {
            return false;
        }

        // Clears other popups; this also takes the highlight out of edit mode, so it is set again.
        highlightListener.removeAnnotationControls(false);
        touched.setEditMode(Highlight.EDIT_MODE_RESIZE);
        touchOffset = annotationsView.getOffset(touched, touch);
        touching = true;
        annotationsView.invalidate();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent down, MotionEvent e, float distanceX, float distanceY)
    {
        if (!touching || activeHighlight == null) {
            return false;
        }

        PointF touch = new PointF(e.getX(), e.getY());
        dragging = true;
        if (resizing) {
            annotationsView.resizeHighlight(activeHighlight, touch);
        } else if (touchOffset != null) {
            activeHighlight.setEditMode(Highlight.EDIT_MODE_MOVE);
            annotationsView.moveHighlight(activeHighlight, touch, touchOffset);
        }
        highlightEdited = true;
        annotationsView.invalidate();
        return true;
    }

    private void saveHighlight(Highlight highlight)
    {
        // Only the active highlight is tracked, and only when it is new or has changed.
        if (highlight == null || highlight != activeHighlight || !highlightEdited) {
            return;
        }
        highlightEdited = false;
        Log.d("HighlightController", "saving highlight " + highlight);
        new SaveHighlight(dataStore, activeBook, highlight,
                new HighlightSaveCallback(highlight.getHighlightId(), highlight.getPendingId())).execute();
    }

    /**
     * Copies the saved values into the highlight shown on a page, found by its id, or by its
     * pending id while it has none.
     */
    private class HighlightSaveCallback implements SaveHighlight.HighlightSaveCallback
    {
        private long highlightId;
        private long pendingId;

        public HighlightSaveCallback(long highlightId, long pendingId)
        {
            this.highlightId = highlightId;
            this.pendingId = pendingId;
        }

        @Override
        public void saveHighlightCompleted(Highlight saveResult)
        {
            if (saveResult == null) {
                return;
            }
            Highlight shown = null;
            if (highlightId != 0) {
                shown = annotationsView.getHighlightById(highlightId);
            } else if (pendingId != 0) {
                shown = annotationsView.getHighlightByPendingId(pendingId);
            }
            if (shown != null) {
                shown.copyHighlight(saveResult);
                shown.resetPendingId();
                annotationsView.invalidate();
            }
        }
    }

    public boolean showNewAnnotationPopup()
    {
        // The popup is allowed unless a highlight is being moved or resized.
        return !dragging;
    }

    public void setOnHighlightChangeListener(OnHighlightChangeListener highlightListener)
    {
        this.highlightListener = highlightListener;
    }

    public void setAnnotationsView(AnnotationViewer annotationsView)
    {
        this.annotationsView = annotationsView;
    }

    public void setActiveBook(ActiveBook activeBook)
    {
        this.activeBook = activeBook;
    }
}
