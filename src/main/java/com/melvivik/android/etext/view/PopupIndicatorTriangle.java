/*
 * Draws a filled, anti-aliased triangle that spans the whole view, with its base along one edge
 * and its tip at the middle of the opposite edge; setDirection chooses the edge. A new direction
 * shows only at the next onDraw, because setDirection does not call invalidate.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.melvivik.android.etext.R;

/**
 * Triangle pointer drawn next to a popup window
 */
public class PopupIndicatorTriangle extends View {

	private int direction;
	
	public PopupIndicatorTriangle(Context context) {
		super(context);
	}
    
    public void setDirection(int direction){
    	this.direction = direction;
    }
    
    // Directions 1 and 2 draw a horizontally pointing triangle,
    // any other value a vertically pointing one
    @Override
    public void onDraw(Canvas c){
    	super.onDraw(c);
    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	p.setStrokeWidth(2f);
    	p.setColor(this.getResources().getColor(R.color.transparent_black));
    	p.setStyle(Paint.Style.FILL);
    	p.setAntiAlias(true);
    	Point pt1, pt2, pt3;
    	
    	if(direction == 1 || direction == 2){
    		// Direction 1 puts the base on the right edge and the tip at the left middle, and
    		// direction 2 mirrors it. For example, width 20, height 10 and direction 1 give
    		// (20,0), (20,10), (0,5).
    		int x1 = direction == 1 ? getWidth() : 0;
    		int x2 = direction == 1 ? 0 : getWidth();
    		pt1 = new Point(x1, 0);
    		pt2 = new Point(x1, getHeight());
    		pt3 = new Point(x2, getHeight() / 2);
    	}
    	else{
    		// Direction 3 points the tip up; every other value, including the unset 0, points it
    		// down.
    		int y1 = direction == 3 ? getHeight() : 0;
    		int y2 = direction == 3 ? 0 : getHeight(); 
    		pt1 = new Point(0, y1);
    		pt2 = new Point(getWidth(), y1);
    		pt3 = new Point(getWidth() / 2, y2);
    	}
    	
    	Path pth = new Path();
    	pth.moveTo(pt1.x, pt1.y);
    	pth.lineTo(pt2.x, pt2.y);
    	pth.lineTo(pt3.x, pt3.y);
    	pth.lineTo(pt1.x, pt1.y); //connect the last point and the first point
    	pth.close();
    	c.drawPath(pth, p);
    }
}
