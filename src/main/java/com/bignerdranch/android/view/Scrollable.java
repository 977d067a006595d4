package com.bignerdranch.android.view;

import android.graphics.Rect;

/**
 * Interface that has to be supported by any view to be controlled by our
 * {@link com.bignerdranch.android.view.ScrollViewController} class. Views implementing
 * this should support ways of updating content that got changed through panning,
 * zooming etc.
 */
public interface Scrollable {
    /**
     * Returns the unscaled content bounds. The controller reads their width and height.
     */
    public Rect getContentSize();
    /**
     * r is in content pixels, and scale is screen pixels per content pixel.
     */
    public void setContentWindow(Rect r, float scale);
    public void onScaleBegin();
    public void onScaleEnd();

    public interface ContentSizeChangedListener {
    }
}
