/*
 * A plain view that fills its bounds with light grey and sizes itself from a base width and the
 * current zoom level, laying itself out again whenever the zoom changes.
 */
package com.solvalio.viewer.views.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ZoomPlaceholderView extends View {

	
	private float zoomLevel;
	private float baseWidth;
	private Paint paint;

	public ZoomPlaceholderView(Context context, float zoomLevel, float baseWidth) {
		super(context);
		this.zoomLevel = zoomLevel;
		this.baseWidth = baseWidth;
		
		paint = new Paint();
		paint.setColor(0xFFEEEEEE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored: width is baseWidth times zoom and height is
		// twice the zoom, so baseWidth 100 at zoom 1.5 gives 150 by 3.
		setMeasuredDimension((int) (baseWidth * zoomLevel), (int) (2 * zoomLevel));
	}
	
	public void zoomChanged(float zoomLevel) {
		this.zoomLevel = zoomLevel;
		
		// This makes onMeasure run again with the new zoom.
		requestLayout();
	}
}
