/*
 * Detects single taps on links in an AnnotationViewer and reports them to a listener. Each event
 * first passes a raw-touch listener that records whether a second finger went down, then the
 * GestureDetector. onSingleTapUp hit-tests the tap and, when it lands on a link, clears annotation
 * controls and calls onLinkTap. setOnLinkChangeListener must be called before any link can be
 * tapped.
 */
package com.melvivik.android.etext.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.view.AnnotationViewer;

public class LinkController extends GestureDetector.SimpleOnGestureListener
{

    public interface OnLinkChangeListener extends NoteController.AnnotationChangeListener
    {
        public void onLinkTap(Region link);
    }

    private AnnotationViewer annotationsView;
    private OnLinkChangeListener linkListener;
    private GestureDetector gestureDetector;

    // Updated on each call to the single tap gesture detector.
    private Region activeLink;

    /**
     * True once a second pointer touches during the current gesture; the next first-finger down
     * resets it.
     */
    private boolean twoTouches;

    private LinkOnTouchListener linkTouchListener;

    public LinkController(Context context, AnnotationViewer annotationsView)
    {
        this.gestureDetector = new GestureDetector(context, this);
        this.annotationsView = annotationsView;
        twoTouches = false;

        linkTouchListener = new LinkOnTouchListener();
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // The touch listener always returns false, so every event still reaches the gesture
        // detector; handleOther is the last step and claims nothing here.
        return linkTouchListener.onTouch(null, event) || gestureDetector.onTouchEvent(event) || handleOther(event);
    }

    
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {

        // Taps made during a multi-finger gesture such as a pinch are not treated as link taps.
        if (!twoTouches) {

            float screenX = e.getX();
            float screenY = e.getY();
            activeLink = annotationsView.getLink((int) screenX, (int) screenY);

            if (activeLink != null) {
                linkListener.removeAnnotationControls(false);
                linkListener.onLinkTap(activeLink);
                // Cleared at once so the field never holds a link between gestures.
                activeLink = null;
                return true;
            }
        }

        return false;
    }

    public void setOnLinkChangeListener(OnLinkChangeListener linkListener)
    {
        this.linkListener = linkListener;
    }

    public void setAnnotationsView(AnnotationViewer annotationsView)
    {
        this.annotationsView = annotationsView;
    }

    /**
     * Public hook that claims no events in this class.
     */
    public boolean handleOther(MotionEvent event)
    {
        return false;
    }

    
    private class LinkOnTouchListener implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                twoTouches = false;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // If there is more than one pointer
                // down then disallow a single tap.
                twoTouches = true;

                break;

            }

            return false;
        }

    }

    
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Leaves the down event unclaimed by the detector, so a plain touch is reported as
        // unhandled unless a tap on a link follows.
        return false;
    }

}
