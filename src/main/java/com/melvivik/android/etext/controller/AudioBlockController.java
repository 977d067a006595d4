/*
 * Turns taps on an annotation view into audio seeks. onTouchEvent first lets BlockOnTouchListener
 * note whether a second finger went down, then passes the event to a GestureDetector that calls
 * back onSingleTapUp on this class. A single-finger tap is resolved to a word through
 * annotationsView.getWord, and that word's start time and flow go to the registered
 * OnAudioBlockTapListener. The listener must be set before a tap lands on a word, because
 * onSingleTapUp calls it without a null check.
 */
package com.melvivik.android.etext.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.AnnotationViewer;

public class AudioBlockController extends GestureDetector.SimpleOnGestureListener {

    private AnnotationViewer annotationsView;
    private GestureDetector gestureDetector;

    private boolean twoTouches;
    
    private OnAudioBlockTapListener blockListener;
    
    private BlockOnTouchListener blockTouchListener;
    
    public AudioBlockController(Context context, AnnotationViewer annotationsView) {
        // The detector reports gestures back to this object, so onSingleTapUp below runs from
        // inside gestureDetector.onTouchEvent.
        this.gestureDetector = new GestureDetector(context, this);
        this.annotationsView = annotationsView;
        blockTouchListener = new BlockOnTouchListener();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The touch listener always returns false, so the gesture detector still sees every event.
        // It only updates twoTouches and never reads its View argument, so null is passed.
        boolean result = blockTouchListener.onTouch(null, ev);
        result = result || gestureDetector.onTouchEvent(ev);
        result = result || handleOther(ev);
        return result;
    }

    private boolean handleOther(MotionEvent ev) {
        return false;
    }
    

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // twoTouches was set by the listener during this gesture. A multi-finger gesture skips the
        // word lookup and reports the tap as unhandled.
        if (!twoTouches) {
            final float x = ev.getX();
            final float y = ev.getY();
            AnnotatedScrollView.FetchWordResult result = annotationsView.getWord((int) x, (int) y);
            if (result != null) {
                Word selectedWord = result.selectedWord;
                if (selectedWord != null) {
                    blockListener.skipToAudioOffset(selectedWord.getStartTime(), result.selectedFlow);
                    return true;
                }
            }
        }
        return false;
    }

    
    /**
     * Listening for the double touch/touch up to let us draw.  If we get a
     * double touch, don't let us draw.
     */
    private class BlockOnTouchListener implements android.view.View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			final int action = event.getAction();

			switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				twoTouches = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				twoTouches = true;
				break;
			}
			return false;
		}

	}
    
    public interface OnAudioBlockTapListener extends NoteController.AnnotationChangeListener {
		
		public void skipToAudioOffset(int audioOffset, Flow frag);
	}

	public void setOnAudioBlockTapListener(OnAudioBlockTapListener blockListener) {
		this.blockListener = blockListener;
	}

	public void setAnnotationsView(AnnotationViewer annotationsView) {
		this.annotationsView = annotationsView;
	}
}
