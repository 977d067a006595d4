package com.bignerdranch.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bignerdranch.android.view.util.Log;

/**
 * This is a controller used to manage scrolling of a view that implements the
 * {@link Scrollable} interface. It encapsulates all bookkeeping necessary to
 * track scroll position and scale, and then properly puts that data into the view.
 * To use, the owner should call {@link ScrollViewController#onTouchEvent(android.view.MotionEvent)}
 * with any touches happening on the view.
 */
public class ScrollViewController<V extends View & Scrollable> implements 
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Scrollable.ContentSizeChangedListener {
    /**
     * HONOR_ASPECT_RATIO fits the content's width to the view. FIT_LARGEST fits the whole content
     * inside both dimensions.
     */
    public enum ScaleMode {
        HONOR_ASPECT_RATIO,
        FIT_LARGEST
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private ScaleMode scaleMode = ScaleMode.HONOR_ASPECT_RATIO;
    private ScrollViewEventListener scrollViewEventListener;
    private V view;
    private Rect naturalSize;
    private float minFlingVelocity = 1000;
    /**
     * The scroll offsets are in unscaled content pixels and mark the top-left corner of the
     * visible window.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private float scaleFactor = 1;
    private float minScaleFactor = 1;
    private float maxScaleFactor = 4;
    private int viewWidth;
    private int viewHeight;
    private float initScaleFocusX;
    private float initScaleFocusY;
    private float scrollRemainderX;
    private float scrollRemainderY;

    /* ---------------------------------------------------------- init & ctor */

    public ScrollViewController(Context context, V view, int viewWidth, int viewHeight) {
        this(context, view, viewWidth, viewHeight, null);
    }

    public ScrollViewController(Context context, V view, int viewWidth, int viewHeight, ScrollViewEventListener scrollViewEventListener)
    {
        this(context, view, viewWidth, viewHeight, scrollViewEventListener, 1000);
    }

    public ScrollViewController(Context context, V view, int viewWidth, int viewHeight, ScrollViewEventListener scrollViewEventListener, float minFlingVelocity) {
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        this.scrollViewEventListener = scrollViewEventListener;
        this.minFlingVelocity = minFlingVelocity;

        this.setScrollView(view);
    }

    public void setScrollView(V view) {
        this.view = view;
        contentSizeChanged();
    }

    public void setScaleMode(ScaleMode scaleMode) {
        this.scaleMode = scaleMode;
        contentSizeChanged();
    }

    /**
     * Recomputes the minimum scale, resets the zoom to that minimum, and then clamps or centers
     * the scroll with a forced redraw.
     */
    public void contentSizeChanged() {
        naturalSize = view.getContentSize();

        switch (scaleMode) {
            case HONOR_ASPECT_RATIO:
                minScaleFactor = (float) viewWidth / naturalSize.width();
                break;
            case FIT_LARGEST:
                // Example: a 1080x1920 view and 2160x2160 content give min(0.5, 0.889), which is
                // 0.5.
                minScaleFactor = Math.min(((float) viewWidth) / naturalSize.width(), ((float) viewHeight) / naturalSize.height());
                break;
        }

        scaleFactor = minScaleFactor;
        adjustView(true);
    }

    /* ---------------------------------------------------------------- touch */

    public boolean onTouchEvent(MotionEvent ev) {
        // The non-short-circuit | makes both detectors see every event. With || the gesture
        // detector would miss events that the scale detector consumed.
        boolean retValue = scaleDetector.onTouchEvent(ev) | gestureDetector.onTouchEvent(ev);

        // handleOther runs first on purpose, so the snap-back on UP happens even when a detector
        // has already handled the event.
        return handleOther(ev) | retValue;
    }

    private boolean handleOther(MotionEvent ev) {
        // ACTION_MASK strips the pointer-index bits. Only the final ACTION_UP ends a scroll, and
        // ACTION_POINTER_UP does not.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_UP) {
            Log.d("BNRScrollViewController", "up and scroll ended");
            handleScrollEnd();
            return true;
        }

        return false;
    }

    /* ----------------------------------------------------- scroll listener */

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        handleScroll(distanceX, distanceY);
        if (scrollViewEventListener != null) {
            scrollViewEventListener.onScroll();
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling is reported only when the horizontal speed beats the threshold and is more than
        // three times the vertical speed. Example: vx 1500 and vy 400 qualify.
        if (scrollViewEventListener != null &&
                Math.abs(velocityX) > minFlingVelocity &&
                Math.abs(velocityX) > 3 * Math.abs(velocityY)) {
            scrollViewEventListener.onFling(velocityX);
        }
        return true;
    }

    /* ----------------------------------------------------- simple listener */

    @Override
    public void onLongPress(MotionEvent e) {
        if (scrollViewEventListener != null) {
            scrollViewEventListener.onLongPress(e.getX(), e.getY());
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("BNRScrollViewController", "singleTapUp");

        if (scrollViewEventListener != null) {
            scrollViewEventListener.onTap(e.getX(), e.getY());
        }
        return true;
    }

    /* -------------------------------------------------- scale listener */

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        handleScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        handleScaleBegin(detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        handleScaleEnd();
    }

    /* ----------------------------------------------------------- actions */

    public void resetView() {
        // A scale of 0 is always below a positive minimum, so adjustScale takes its too-small
        // branch, which restores the minimum scale and recenters.
        scaleFactor = 0;
        adjustScale();
        performScroll();
    }

    /**
     * Dividing by the scale turns screen pixels into content pixels, so 100px at scale 2 moves 50.
     * Fractions of a content pixel are carried over to the next step.
     */
    private void handleScroll(float distanceX, float distanceY) {
        // update the scroll offset (keeping in mind that distanceX = oldX - newX,
        // so if distanceX > 0 the content is moving left)
        scrollRemainderX += distanceX / scaleFactor;
        scrollRemainderY += distanceY / scaleFactor;
        int deltaX = (int) scrollRemainderX;
        int deltaY = (int) scrollRemainderY;
        scrollX += deltaX;
        scrollY += deltaY;
        scrollRemainderX -= deltaX;
        scrollRemainderY -= deltaY;

        performScroll();
    }

    private void handleScrollEnd() {
        adjustView();
    }

    /**
     * Change the content window of the scroll view based upon the current values of scrollX, scrollY and scaleFactor
     */
    private void performScroll() {
        // The window size is in content pixels. Example: viewWidth 1080 at scale 2 gives a window
        // 540 wide.
        Rect contentWindow = new Rect(scrollX, scrollY, scrollX + (int) (viewWidth / scaleFactor), scrollY + (int) (viewHeight / scaleFactor));

        view.setContentWindow(contentWindow, scaleFactor);
        view.invalidate();
    }

    private void handleScaleBegin(float focusX, float focusY) {
        initScaleFocusX = focusX;
        initScaleFocusY = focusY;
        view.onScaleBegin();
    }

    /**
     * Change the value of scaleFactor and properly reset scrollX and scrollY such that the view remains centered on the focus point
     * @param multiplier The change in scale factor multiplier (new scale = current scale * multiplier). Multiplier > 1 means scale up.
     * @param focusX The location on the screen (x coordinate) that the user is indicating is the center of the scale
     * @param focusY The location on the screen (y coordinate) that the user is indicating is the center of the scale
     */
    private void handleScale(float multiplier, float focusX, float focusY) {
        // The scale must be updated first, because both offset terms below divide by the new
        // scale.
        scaleFactor *= multiplier;
        // This keeps the content point under the focus fixed and adds the pan since the last
        // event. Example: scale 1 to 2 at focus 400 adds 200, so the point is still 200+400/2=400.
        scrollX += (initScaleFocusX - focusX) / scaleFactor + focusX / scaleFactor * (multiplier - 1);
        scrollY += (initScaleFocusY - focusY) / scaleFactor + focusY / scaleFactor * (multiplier - 1);

        // Storing the focus makes the next step's pan term use only the movement since this event.
        initScaleFocusX = focusX;
        initScaleFocusY = focusY;
        performScroll();
    }

    private void handleScaleEnd() {
        adjustScale();
        view.onScaleEnd();
    }

    /**
     * Adjust scaleFactor to be within minScaleFactor and maxScaleFactor, and then adjusting scroll position to be properly within the
     * scrollable area
     */
    private void adjustScale() {
        // handle the case of scaling too small
        if (scaleFactor < minScaleFactor) {
            // When the content is too small, the scroll is reset to the origin and then centered
            // on each axis where the content is smaller than the view.
            scaleFactor = minScaleFactor;
            scrollX = 0;
            scrollY = 0;

            /*
            * if the content is smaller than the view at the scale we calculated
            * earlier then we have to adjust the scroll values to be centered
            */
            if (naturalSize.height() * scaleFactor < viewHeight) {
                // Example: content height 1000, view height 1200 and scale 1 give scrollY -100, so
                // the content is drawn 100px down.
                scrollY = (int) ((naturalSize.height() - (view.getHeight() / scaleFactor)) / 2);
            }

            if (naturalSize.width() * scaleFactor < view.getWidth()) {
                scrollX = (int) ((naturalSize.width() - (view.getWidth() / scaleFactor)) / 2);
            }

            // update the view
            performScroll();
            // handle the case of scaling too large
        } else if (scaleFactor > maxScaleFactor) {
            // The multiplier max/current, for example 4/5=0.8, clamps the scale through
            // handleScale, so the last focus point stays put. The pan term is zero because the
            // focus is unchanged.
            handleScale(maxScaleFactor / scaleFactor, initScaleFocusX, initScaleFocusY);
            performScroll();
        }
    }

    /**
     * Adjust scroll position to be within the boundaries of the content size
     */
    private void adjustView() {
        adjustView(false);
    }

    /**
     * Adjust scroll position to be within the boundaries of the content size
     * @param invalidate If true, invalidate the view, even if no scroll values were changed
     */
    private void adjustView(boolean invalidate) {
        // if the image is overscrolled to the left then snap it back
        if (scrollX < 0) {
            scrollX = 0;
            invalidate = true;

        // if the image is overscrolled to the right then snap it back
        } else if (scrollX > (naturalSize.width() - viewWidth / scaleFactor)) {
            // Math.max(0, …) stops the right-edge clamp going negative when the window is wider
            // than the content.
            scrollX = Math.max(0, naturalSize.width() - (int) (viewWidth / scaleFactor));
            invalidate = true;
        }


        // if the image is overscrolled up then snap it back
        if (scrollY < 0) {
            scrollY = 0;
            invalidate = true;

        // if the image is overscrolled down then snap it back
        } else if (scrollY > (naturalSize.height() - viewHeight / scaleFactor)) {
            scrollY = Math.max(0, naturalSize.height() - (int) (viewHeight / scaleFactor));
            invalidate = true;
        }

        // if the content is smaller than the view, make sure it is centered
        if (naturalSize.height() * scaleFactor < view.getHeight()) {
            scrollY = (int) ((naturalSize.height() - (view.getHeight() / scaleFactor)) / 2);
            invalidate = true;
        }

        if (naturalSize.width() * scaleFactor < view.getWidth()) {
            scrollX = (int) ((naturalSize.width() - (view.getWidth() / scaleFactor)) / 2);
            invalidate = true;
        }

        // performScroll runs only when a value changed or the caller forced a redraw.
        if (invalidate) {
            performScroll();
        }
    }

    /* ----------------------------------------------------------- unused listeners */

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event lets the owner's onTouchEvent report the gesture as
        // handled, so later events of the gesture keep arriving.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // no-op
    }

    /* ----------------------------------------------------------------- interfaces */

    public interface ScrollViewEventListener {
        public void onFling(float velocityX);
        public void onScroll();
        public void onLongPress(float x, float y);
        public void onTap(float x, float y);
    }

}
