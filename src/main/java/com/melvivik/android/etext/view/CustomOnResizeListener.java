package com.melvivik.android.etext.view;

/**
 * Told by PopupLayout when its size changes, with the layout's id and its new and old sizes.
 */
public interface CustomOnResizeListener {

    void onResize(int id, int w, int h, int oldw, int oldh);
}
