/*
 * Renders one PDF page scaled to fit inside the view, keeping its aspect ratio and centring it.
 * Each draw paints the page into a new bitmap at the fitted size, draws that bitmap at the
 * centring offset and, if enabled, strokes a black border around it in page units.
 */
package com.melvivik.android.etext.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melvivik.android.etext.util.Log;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFPage;

public class PDFView extends View {
	private PDFPage pdfPage;
	private boolean enableBorder;
	
	public PDFView(Context context) {
		this(context,(AttributeSet)null);
	}

	public PDFView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public PDFView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A software layer makes onDraw receive a software canvas rather than a
		// hardware-accelerated one.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public void setPDFPage(PDFPage newPage) {
		setPDFPage(newPage,false);
	}
	
	public void setPDFPage(PDFPage newPage,boolean enableBorder) {
		pdfPage = newPage;
		this.enableBorder = enableBorder;
	}
	
	protected void onDraw(Canvas canvas) {
		if (pdfPage != null) {
			canvas.save();
			try {
				int width = getWidth();
				int height = getHeight();
				float pageHeight = pdfPage.getDisplayHeight();
				float pageWidth = pdfPage.getDisplayWidth();

				Log.d("PDFView", "view dimensions: "+width+", "+height);
				Log.d("PDFView", "page dimensions: "+pageWidth+", "+pageHeight);

				// For a 1080x1920 view and a 612x792 page, scaleX is about 1.765 and scaleY about
				// 2.424, so the bitmap is 1080x1397 and offsetY is about 261.
				float scaleX = (float)width / pageWidth;
				float scaleY = (float)height / pageHeight;
				// fit the whole page inside the view
				float scale = Math.min(scaleX, scaleY);
				Bitmap pdfBitmap = Bitmap.createBitmap((int)(pageWidth * scale), (int)(pageHeight * scale), Bitmap.Config.ARGB_8888);
				// center the scaled page in the view
				float offsetX = ((float)width - pageWidth * scale) / 2F;
				float offsetY = ((float)height - pageHeight * scale) / 2F;
				Canvas c = new Canvas(pdfBitmap);
				// Scaling the bitmap canvas lets paintPage draw in page units.
				c.scale(scale, scale);
				pdfPage.paintPage(c);
				canvas.translate(offsetX, offsetY);
				canvas.drawBitmap(pdfBitmap, new Matrix(), null);
				// The scale is applied after the bitmap is drawn so the border, given in page
				// units, lands on the bitmap's edges; its stroke width is scaled with it.
				canvas.scale(scale, scale);
				if (enableBorder) {
					Paint p = new Paint();
					p.setStyle(Paint.Style.STROKE);
					p.setColor(Color.BLACK);
					p.setStrokeWidth(2);
					p.setAntiAlias(true);
					canvas.drawRect(0, 0, pageWidth, pageHeight, p);
				}
			} catch (PDFException e) {
				Log.e("PDFView", "Could not draw this PDF page",e);
			} catch (UnsupportedOperationException e) {
				Log.e("PDFView", "solvalio/opengl problem",e);
			}
			// Undoes the translate and scale, pairing the save above.
			canvas.restore();
		}
	}

}
