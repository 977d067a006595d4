/*
 * A LinearLayout that reports each size change to one optional listener after the superclass has
 * handled it, passing the view's own id with the new and old width and height.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PopupLayout extends LinearLayout {
    
    CustomOnResizeListener resizeListener = null;
    
    public PopupLayout(Context context) {
        super(context);
    }

    public PopupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * A later call replaces the listener, and null turns the callback off.
     */
    public void setOnResizeListener(CustomOnResizeListener listener) {
        resizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
    	super.onSizeChanged(w, h, oldw, oldh);
        if(resizeListener != null)
        {
            resizeListener.onResize(this.getId(),w,h,oldw,oldh);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    }
}
