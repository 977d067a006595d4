/*
 * Draws one bitmap as a pannable, zoomable view. setBitmap records the bitmap and its pixel
 * bounds, which getContentSize reports; setContentWindow stores the visible content rectangle and
 * scale, and onDraw maps the whole bitmap onto the screen from those two values. Nothing draws
 * until both a bitmap and a window are set.
 */
package com.bignerdranch.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

public class BitmapScrollView extends View implements Scrollable {
    /**
     * Empty (0, 0, 0, 0) until setBitmap replaces it with the bitmap's bounds.
     */
    Rect naturalSize = new Rect();

    Rect destDrawRect = new Rect();
    Rect contentWindow;
    float scale;

    Paint paint = new Paint();

    Bitmap bitmap;

    public BitmapScrollView(Context context) {
        this(context, null);
    }

    public BitmapScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BitmapScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * b must be non-null, since its width and height are read at once.
     */
    public void setBitmap(Bitmap b) {
        this.bitmap = b;
        naturalSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public void setBitmapDrawable(BitmapDrawable d) {
        setBitmap(d.getBitmap());
    }

    @Override
    public Rect getContentSize() {
        return naturalSize;
    }

    @Override
    public void setContentWindow(Rect r, float scale) {
        this.contentWindow = r;
        this.scale = scale;
    }

    @Override
    public void onScaleBegin() {
        // currently a no-op
    }

    @Override
    public void onScaleEnd() {
        // a no-op
    }

    @Override
    protected void onDraw(Canvas c) {
        if (bitmap != null && contentWindow != null) {
            destDrawRect.set(naturalSize);
            // Each edge is scaled, then shifted back by the window's scaled origin; e.g. a 400x300
            // bitmap, window at (100, 50) and scale 2 give (-200, -100, 600, 500), and the canvas
            // clips what falls outside the view.
            destDrawRect.left = -(int) (contentWindow.left * scale) + (int) (destDrawRect.left * scale);
            destDrawRect.top = -(int) (contentWindow.top * scale) + (int) (destDrawRect.top * scale);
            destDrawRect.right = -(int) (contentWindow.left * scale) + (int) (destDrawRect.right * scale);
            destDrawRect.bottom = -(int) (contentWindow.top * scale) + (int) (destDrawRect.bottom * scale);

            c.drawBitmap(bitmap, naturalSize, destDrawRect, paint);
        }
    }
}
