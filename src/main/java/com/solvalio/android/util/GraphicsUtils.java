package com.solvalio.android.util;

import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.util.PDFNumbers;

/**
 * 
 * Utilities for graphics primitives. 
 */
public class GraphicsUtils {
	
	/***
	 * Uses the Pythagorean formula to get the distance between the two points
	 */
	public static float distance(PointF ptFrom, PointF ptTo)
	{
		return (float) Math.sqrt((ptTo.y - ptFrom.y) * (ptTo.y - ptFrom.y) + (ptTo.x - ptFrom.x) * (ptTo.x - ptFrom.x));
	}
	
	/*
	 * Create a pen to outline shapes as defined in PDF documents
	 * Line end caps are butt caps, line join is mitered join,  miter limit is 10
	 */
	public static Paint createStrokePaint(float lineWidth){
		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeCap(Cap.BUTT);
		paint.setStrokeJoin(Join.MITER);
		paint.setStrokeMiter(10);
		paint.setStyle(Style.STROKE);
		return paint;
	}
	
	public static Paint createPaint(float lineWidth, Cap cap, Join join) {
		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeCap(cap);
		paint.setStrokeJoin(join);
		paint.setStrokeMiter(10);
		paint.setStyle(Style.STROKE);
		return paint;
	}
	
	public static Paint createDashedPaint(float lineWidth, Cap cap, Join join, float [] intervals, float phase) {
		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeCap(cap);
		paint.setStrokeJoin(join);
		paint.setStrokeMiter(10);
		paint.setStyle(Style.STROKE);
		// A dash is applied only for a non-empty, even-length interval array. Anything else
		// strokes a solid line.
		if (intervals != null && intervals.length >= 2 && intervals.length % 2 == 0){
			paint.setPathEffect(new DashPathEffect(intervals, phase));
		}
		return paint;
	}
	public static Paint createDashedStrokePaint(float lineWidth, float [] dash){
		Paint paint = new Paint();
		paint.setStrokeWidth(lineWidth);
		paint.setStrokeCap(Cap.BUTT);
		paint.setStrokeJoin(Join.MITER);
		paint.setStrokeMiter(10);
		paint.setStyle(Style.STROKE);
		if (dash != null && dash.length >= 2 && dash.length % 2 == 0){
			paint.setPathEffect(new DashPathEffect(dash, 0));
		}
		return paint;
	}
	
	/**
	 * Add the 6 value matrix a b c d e f to the array. The bottom row [0 0 1] can always be assumed,
	 * so it is not inserted
	 */
	public static void appendMatrix(PDFArray ar, Matrix m){
		// getValues fills a row-major 3x3 array. PDF order a b c d e f is scaleX, skewY, skewX,
		// scaleY, transX, transY, so a translation by (5,7) appends 1 0 0 1 5 7.
		float [] matrixValues = new float[9];
		m.getValues(matrixValues);
		
		ar.add(new PDFNumber(matrixValues[Matrix.MSCALE_X]));
		ar.add(new PDFNumber(matrixValues[Matrix.MSKEW_Y]));
		ar.add(new PDFNumber(matrixValues[Matrix.MSKEW_X]));
		ar.add(new PDFNumber(matrixValues[Matrix.MSCALE_Y]));
		ar.add(new PDFNumber(matrixValues[Matrix.MTRANS_X]));
		ar.add(new PDFNumber(matrixValues[Matrix.MTRANS_Y]));
	}
	
	public static float [] toMatrixArray(float a, float b, float c, float d, float e, float f){
		// Row-major 3x3 layout, the same as Matrix.getValues, built from the PDF a-f order.
		return new float[]{a, c, e,
						   b, d, f,  	
						   0, 0, 1 };
	}
	
	public static float[] readValues(PDFArray array) throws PDFException{
		float [] values;
		// A single value is used for both entries, so [3] gives {3, 3}.
		if (array.size() > 1){
			values = new float[array.size()];
			for (int i = 0; i < array.size(); i++){
				values[i] = PDFNumbers.toFloat(array.get(i));
			}
		} else {
			values = new float[2];
			values[0] = values[1] = PDFNumbers.toFloat(array.get(0));
		}
		return values;
	}
	 
}
