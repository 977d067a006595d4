/*
 * An image button that loads its icon bitmap by name through BitmapUtil, and can draw under
 * BitmapUtil's shared draw lock.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageButton;

import com.solvalio.viewer.util.BitmapUtil;

public class IconButton extends ImageButton {

	public IconButton(Context context, String icon) {
		super(context);

		Bitmap bm = BitmapUtil.loadBitmap(icon, context, IconButton.class);

		setImageBitmap(bm);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// When synchronized drawing is on, drawing holds BitmapUtil.drawLock so that it does not
		// overlap other drawing that takes the same lock.
		if (BitmapUtil.isSynchronizedDrawing() ){
			synchronized (BitmapUtil.drawLock) {
				super.draw(canvas);
			}
		} else {
			super.draw(canvas);
		}
	}
}
