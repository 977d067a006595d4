/*
 * Lets the user select and edit a line annotation by touch. The selection is drawn as three strips
 * along the line, each one handle size wide: one handle at each end and the body between them.
 * registerHit, called from pressed, tests the touch against these strips and records the hit in
 * the static activeHandle, which all instances share. dragged and delta then move one endpoint or
 * the whole line by the touch movement in PDF units, drawSelection highlights the active strip,
 * and released sets it back to -1.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.LineAnnotation;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.views.PDFPageView;

/**
 * Component that handles hit detection for line annotations
 */

public class LineAnnotComponent extends AnnotComponentMovable {

	/**
	 * Whether the line was just tapped and this tap is first
	 */
	private boolean firstPress = true;
	
	// test whether our mouse is inside of the line handles
	private static int noHandle = -1;
	/**
	 * Handle codes stored in activeHandle; noHandle (-1) means that no strip was hit.
	 */
	private static int startHandle = 0;
	private static int endHandle = 1;
	private static int bodyHandle = 2;

	/**
	 * Static, so all line components share one value; registerHit does not clear it, so a new
	 * touch depends on released having reset it to -1.
	 */
	private static int activeHandle = -1;

	public LineAnnotComponent(BaseAnnotation2 a, PDFPageView pageView) {
		super(a, pageView);
		BUFFER = 20;
	}

	private LineAnnotation getLine() {
		return (LineAnnotation) m_Annot;
	}

	/**
	 * Converts the line's PDF length to screen pixels with the current scale: endpoints (0,0) and
	 * (30,40) are 50 apart, so at scale 2 the result is 100.
	 */
	private float getLength() {
		float x1 = ((LineAnnotation) m_Annot).getX1();
		float x2 = ((LineAnnotation) m_Annot).getX2();
		float y1 = ((LineAnnotation) m_Annot).getY1();
		float y2 = ((LineAnnotation) m_Annot).getY2();

		float curScale = getViewer().getCurrentScale();

		float length = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
		length = length * curScale;
		return length;
	}

	/**
	 * Handles are a fifth of the screen length below 200 pixels and a fixed 50 from 200 on: 100
	 * gives 20, 199 gives 39.8, and 200 gives 50.
	 */
	private float getHandleSize() {

		float length = getLength();

		if (length < 200) {
			return length / 5;
		} else {
			return 50;
		}
	}

	/**
	 * True when the segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) touch or cross: the endpoints of
	 * each segment must lie on opposite sides of the other segment, or on it, so each product of
	 * relativeCCW signs is at most zero.
	 */
	public static boolean linesIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		return (relativeCCW(x1, y1, x2, y2, x3, y3) * relativeCCW(x1, y1, x2, y2, x4, y4) <= 0)
				&& (relativeCCW(x3, y3, x4, y4, x1, y1) * relativeCCW(x3, y3, x4, y4, x2, y2) <= 0);
	}

	// Returns -1 or 1 depending on which side of the segment
	// (X1, Y1)-(X2, Y2) the point (PX, PY) lies, and 0 if
	// the point lies on the segment.
	public static int relativeCCW(double X1, double Y1, double X2, double Y2, double PX, double PY) {
		X2 -= X1;
		Y2 -= Y1;
		PX -= X1;
		PY -= Y1;
		double ccw = PX * Y2 - PY * X2;
		if (ccw == 0.0) {
			// The PDFPoint is possibly colinear.
			// Check to see if it is on the same line segment.

			ccw = PX * X2 + PY * Y2;
			// A negative dot product means the point lies before the start and gives -1. A
			// positive one is checked again from the end point, so a point past the end gives 1
			// and a point between the ends is forced to 0.
			if (ccw > 0.0) {
				// Reset comparison vector to be from PDFPoint 2 to the PDFPoint.
				PX -= X2;
				PY -= Y2;
				ccw = PX * X2 + PY * Y2;
				if (ccw < 0.0) {
					ccw = 0.0;
				}
			}
		}
		return ccw < 0.0 ? -1 : ccw > 0.0 ? 1 : 0;
	}

	@Override
	protected void delta(float dx, float dy) {

		// activeHandle decides what moves; with noHandle no point changes, but the layout and
		// redraw below still run.
		int act = LineAnnotComponent.activeHandle;
		

		if (act == startHandle) { // first endpt
			float x1 = getLine().getX1();
			float y1 = getLine().getY1();

			((LineAnnotation) m_Annot).setPoints(x1 + dx, y1 + dy, getLine().getX2(),
					getLine().getY2());
		} else if (act == endHandle) { // second endpt
			float x2 = getLine().getX2();
			float y2 = getLine().getY2();

			((LineAnnotation) m_Annot).setPoints(getLine().getX1(),
					getLine().getY1(), x2 + dx, y2 + dy);
		} else if (act == bodyHandle) {
			((LineAnnotation) m_Annot).move(dx, dy);
		}
		
		requestLayout();
		postInvalidate();
	}

	@Override
	public void dragged(MotionEvent ev) {
		// m_LastX and m_LastY hold the previous touch in PDF units, and they are updated on every
		// event, so each call moves the line only by the step since the last event.
		PointF mousePdf = convScreenToPdf(ev.getX(), ev.getY());

		float dx = mousePdf.x - m_LastX;
		float dy = mousePdf.y - m_LastY;

		m_LastX = mousePdf.x;
		m_LastY = mousePdf.y;

		delta(constrainDeltaXMiddle(dx), constrainDeltaYMiddle(dy));
	}

	@Override
	protected void drawSelection(Canvas canvas) {
		float aX1, aX2, aY1, aY2; // PDF coordinates of the line end points

		// get the end points of the line
		aX1 = ((LineAnnotation) m_Annot).getX1();
		aX2 = ((LineAnnotation) m_Annot).getX2();
		aY1 = ((LineAnnotation) m_Annot).getY1();
		aY2 = ((LineAnnotation) m_Annot).getY2();

		int action = LineAnnotComponent.activeHandle;

		PointF startScreen = convPdfToScreen(aX1, aY1);
		PointF endScreen = convPdfToScreen(aX2, aY2);

		float sX1 = startScreen.x;
		float sX2 = endScreen.x;
		float sY1 = startScreen.y;
		float sY2 = endScreen.y;

		// afterwards (sX2, sY2) is the left end point of the line
		if (sX2 < sX1) {
			// When the end point is the left one nothing is swapped, but the strip drawn at the
			// left is then the end handle, so start and end are exchanged for highlighting;
			// otherwise the points themselves are swapped.
			if (action == startHandle) {
				action = endHandle;
			} else if (action == endHandle) {
				action = startHandle;
			}
		} else {
			float temp = sY2;
			sY2 = sY1;
			sY1 = temp;

			temp = sX2;
			sX2 = sX1;
			sX1 = temp;
		}

		// Angle of the line from its left end to its right end, between -π/2 and π/2; for a
		// vertical line the float division by zero gives infinity, and atan turns that into ±π/2.
		double slope = Math.atan((sY1 - sY2) / (sX1 - sX2));

		RectF r = getScreenLocation();

		// x,y coords relative to component and not full page
		float lX1 = sX2 - r.left;
		float lY1 = sY2 - r.top;

		float handleSize = getHandleSize();
		// What remains of the line for the body after one handle at each end.
		float length = getLength() - (handleSize * 2);

		// (upper_left_x, lower_left_y) is half a handle size across the line, h/2·(-sin, cos);
		// (upper_right_x, upper_right_y) is one handle size along the line, and (upper_end_x,
		// lower_end_y) is the body length along it.
		float upper_left_x = -(float) (Math.cos(Math.PI / 2 - slope) * handleSize / 2.0f);
		float upper_right_x = (float) (handleSize * Math.cos(slope));
		float upper_end_x = (float) (length * Math.cos(slope));

		float lower_left_y = (float) (Math.sin(Math.PI / 2 - slope) * handleSize / 2.0f);
		float upper_right_y = (float) (handleSize * Math.sin(slope));
		float lower_end_y = (float) (length * Math.sin(slope));

		// Example: a horizontal line (slope 0) with screen length 100 gets handles of 20 and a
		// body of 60, so the start strip spans x 0 to 20 from the left end and y -10 to 10, the
		// body 20 to 80, and the end strip 80 to 100.
		float left_upper_x = lX1 + upper_left_x;
		float left_upper_y = lY1 + lower_left_y;

		float left_lower_x = lX1 - upper_left_x;
		float left_lower_y = lY1 - lower_left_y;

		float right_upper_x = left_upper_x + upper_right_x;
		float right_upper_y = left_upper_y + upper_right_y;

		float right_lower_x = left_lower_x + upper_right_x;
		float right_lower_y = left_lower_y + upper_right_y;

		float end_upper_x = right_upper_x + upper_end_x;
		float end_upper_y = right_upper_y + lower_end_y;

		float end_lower_x = right_lower_x + upper_end_x;
		float end_lower_y = right_lower_y + lower_end_y;

		Paint p = new Paint();
		p.setAntiAlias(true);

		p.setStyle(Paint.Style.FILL);
		p.setColor(cornerColor);

		// The start and end strips are filled with cornerColor, except that the active one is
		// drawn with selectedColor before the color is set back.
		Path startArea = new Path();
		startArea.moveTo(left_lower_x, left_lower_y);
		startArea.lineTo(left_upper_x, left_upper_y);
		startArea.lineTo(right_upper_x, right_upper_y);
		startArea.lineTo(right_lower_x, right_lower_y);
		startArea.lineTo(left_lower_x, left_lower_y);
		if (action == startHandle)
			p.setColor(selectedColor);
		canvas.drawPath(startArea, p);

		if (action == startHandle)
			p.setColor(cornerColor);
			
		Path endArea = new Path();
		endArea.moveTo(end_lower_x, end_lower_y);
		endArea.lineTo(end_upper_x, end_upper_y);
		endArea.lineTo(end_upper_x + upper_right_x, end_upper_y + upper_right_y);
		endArea.lineTo(end_lower_x + upper_right_x, end_lower_y + upper_right_y);
		endArea.lineTo(end_lower_x, end_lower_y);
		if (action == endHandle)
			p.setColor(selectedColor);
		canvas.drawPath(endArea, p);

		if (action == endHandle)
			p.setColor(cornerColor);
		
		Path bodyArea = new Path();
		bodyArea.moveTo(right_upper_x, right_upper_y);
		bodyArea.lineTo(end_upper_x, end_upper_y);
		bodyArea.lineTo(end_lower_x, end_lower_y);
		bodyArea.lineTo(right_lower_x, right_lower_y);
		bodyArea.lineTo(right_upper_x, right_upper_y);
		
		// The body is filled only when it is the active strip; otherwise it is drawn as an outline
		// in cornerColor.
		if (action == bodyHandle){
			p.setColor(selectedColor);
		} else {
			p.setStyle(Paint.Style.STROKE);
		}
		
		canvas.drawPath(bodyArea, p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {

		RectF r = getScreenLocation();
		int width = (int) r.width(), height = (int) r.height();

		// The view is kept at least 50 by 50 pixels, even for a short or axis-aligned line whose
		// screen box is thin.
		if (width < 50)
			width = 50;
		if (height < 50)
			height = 50;

		setMeasuredDimension(width, height);
	}

	@Override
	public void pressed(MotionEvent me) {
		super.pressed(me);

		// firstPress is passed as holdSelection, so only the first press on this component keeps
		// the selection when no strip is hit; later misses clear it.
		registerHit(me.getX(), me.getY(), firstPress);
		firstPress = false;
	}

	public void registerHit(float x, float y, boolean holdSelection) {

		float aX1, aX2, aY1, aY2; // PDF coordinates of the line end points
		float sX1, sX2, sY1, sY2; // screen coords

		// get the end points of the line
		aX1 = ((LineAnnotation) m_Annot).getX1();
		aX2 = ((LineAnnotation) m_Annot).getX2();
		aY1 = ((LineAnnotation) m_Annot).getY1();
		aY2 = ((LineAnnotation) m_Annot).getY2();

		PointF startScreen = convPdfToScreen(aX1, aY1);
		PointF endScreen = convPdfToScreen(aX2, aY2);

		sX1 = startScreen.x;
		sX2 = endScreen.x;
		sY1 = startScreen.y;
		sY2 = endScreen.y;

		// x coordinates of the left and the right end point of the line
		float edge_1_x, edge_2_x;

		// y coordinates of the same end points
		float edge_1_y, edge_2_y;

		if (sX1 <= sX2) {
			edge_1_x = sX1;
			edge_2_x = sX2;
			edge_1_y = sY1;
			edge_2_y = sY2;
		} else {
			edge_1_x = sX2;
			edge_2_x = sX1;
			edge_1_y = sY2;
			edge_2_y = sY1;
		}

		double slope = Math.atan((edge_1_y - edge_2_y) / (edge_1_x - edge_2_x));

		float handleSize = getHandleSize();
		float length = getLength() - (handleSize * 2);

		float upper_left_x = -(float) (Math.cos(Math.PI / 2 - slope) * handleSize / 2.0f);
		float upper_right_x = (float) (handleSize * Math.cos(slope));
		float upper_end_x = (float) (length * Math.cos(slope));

		float lower_left_y = (float) (Math.sin(Math.PI / 2 - slope) * handleSize / 2.0f);
		float upper_right_y = (float) (handleSize * Math.sin(slope));
		float lower_end_y = (float) (length * Math.sin(slope));

		// The corners follow the construction in drawSelection, in screen coordinates: the
		// handle_1 points are the start strip's corners, handle_2 points 1 and 2 are where the
		// body meets the end strip, and handle_2 points 3 and 4 are the end strip's far corners.
		float handle_1_pt_1_x = edge_1_x + upper_left_x;
		float handle_1_pt_1_y = edge_1_y + lower_left_y;

		float handle_1_pt_2_x = edge_1_x - upper_left_x;
		float handle_1_pt_2_y = edge_1_y - lower_left_y;

		float handle_1_pt_3_x = handle_1_pt_1_x + upper_right_x;
		float handle_1_pt_3_y = handle_1_pt_1_y + upper_right_y;

		float handle_1_pt_4_x = handle_1_pt_2_x + upper_right_x;
		float handle_1_pt_4_y = handle_1_pt_2_y + upper_right_y;

		float handle_2_pt_1_x = handle_1_pt_3_x + upper_end_x;
		float handle_2_pt_1_y = handle_1_pt_3_y + lower_end_y;

		float handle_2_pt_2_x = handle_1_pt_4_x + upper_end_x;
		float handle_2_pt_2_y = handle_1_pt_4_y + lower_end_y;

		float handle_2_pt_3_x = handle_2_pt_1_x + upper_right_x;
		float handle_2_pt_3_y = handle_2_pt_1_y + upper_right_y;

		float handle_2_pt_4_x = handle_2_pt_2_x + upper_right_x;
		float handle_2_pt_4_y = handle_2_pt_2_y + upper_right_y;

		// a ray from the touch point to (2000, 2000) crosses the border
		// of a convex area exactly once when the point lies inside it
		int hits_lines_1 = linesIntersect(x, y, 2000, 2000, handle_1_pt_3_x,
				handle_1_pt_3_y, handle_2_pt_1_x, handle_2_pt_1_y) ? 1 : 0;
		hits_lines_1 += linesIntersect(x, y, 2000, 2000, handle_2_pt_1_x,
				handle_2_pt_1_y, handle_2_pt_2_x, handle_2_pt_2_y) ? 1 : 0;
		hits_lines_1 += linesIntersect(x, y, 2000, 2000, handle_2_pt_2_x,
				handle_2_pt_2_y, handle_1_pt_4_x, handle_1_pt_4_y) ? 1 : 0;
		hits_lines_1 += linesIntersect(x, y, 2000, 2000, handle_1_pt_4_x,
				handle_1_pt_4_y, handle_1_pt_3_x, handle_1_pt_3_y) ? 1 : 0;

		// The body is tested first, and the later tests run only while activeHandle is still
		// noHandle, so a touch in the body wins over the handles.
		if (hits_lines_1 == 1) {
			activeHandle = bodyHandle;
		}

		if (activeHandle == noHandle) {
			int hits_lines_2 = linesIntersect(x, y, 2000, 2000, handle_1_pt_1_x,
					handle_1_pt_1_y, handle_1_pt_2_x, handle_1_pt_2_y) ? 1
					: 0;
			hits_lines_2 += linesIntersect(x, y, 2000, 2000, handle_1_pt_2_x,
					handle_1_pt_2_y, handle_1_pt_4_x, handle_1_pt_4_y) ? 1 : 0;
			hits_lines_2 += linesIntersect(x, y, 2000, 2000, handle_1_pt_4_x,
					handle_1_pt_4_y, handle_1_pt_3_x, handle_1_pt_3_y) ? 1 : 0;
			hits_lines_2 += linesIntersect(x, y, 2000, 2000, handle_1_pt_3_x,
					handle_1_pt_3_y, handle_1_pt_1_x, handle_1_pt_1_y) ? 1 : 0;

			if (hits_lines_2 == 1) {
				activeHandle = startHandle;
			}
			
			
			
			if (activeHandle == noHandle) {
				int hits_lines_3 = linesIntersect(x, y, 2000, 2000, handle_2_pt_1_x,
						handle_2_pt_1_y, handle_2_pt_2_x, handle_2_pt_2_y) ? 1 : 0;
				hits_lines_3 += linesIntersect(x, y, 2000, 2000, handle_2_pt_2_x,
						handle_2_pt_2_y, handle_2_pt_4_x, handle_2_pt_4_y) ? 1 : 0;
				hits_lines_3 += linesIntersect(x, y, 2000, 2000, handle_2_pt_4_x,
						handle_2_pt_4_y, handle_2_pt_3_x, handle_2_pt_3_y) ? 1 : 0;
				hits_lines_3 += linesIntersect(x, y, 2000, 2000, handle_2_pt_3_x,
						handle_2_pt_3_y, handle_2_pt_1_x, handle_2_pt_1_y) ? 1 : 0;

				if (hits_lines_3 == 1) {
					activeHandle = endHandle;
				}
			}
		
			float bottomLinePointX = ((LineAnnotation) m_Annot).getX1();
			float topLinePointX = ((LineAnnotation) m_Annot).getX2();
			
			// the handles were tested from the left end point; map them back
			if(sX2 < sX1){
				if(activeHandle == startHandle){
					activeHandle = endHandle;
				} else if(activeHandle == endHandle){
					activeHandle = startHandle;
				}
			}
				

			// On any press after the first, a touch that hits no strip clears the viewer's
			// annotation selection.
			if (activeHandle == noHandle && holdSelection == false) {
				getViewer().clearAnnotationSelection();
			}
		}

		postInvalidate();
	}

	@Override
	public void released(MotionEvent ev) {
		super.released(ev);
		// Clearing the shared handle ends the drag and lets the next registerHit start from
		// noHandle; the redraw removes the highlight.
		activeHandle = -1;
		postInvalidate();
	}
}
