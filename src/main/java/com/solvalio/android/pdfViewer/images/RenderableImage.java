/*
 * Base for drawable PDF images: subclasses supply a row decoder, options, colour space, decode
 * values and pixel size, and the default draw hands these to ImageRenderer, drawing a red error
 * cross if anything throws. It also carries an optional visibility check and helpers for clipping
 * and parsing decode arrays.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.content.OptionalContentVisibility;
import com.solvalio.android.pdfViewer.images.decoders.ImageReader;

/**
 * Base class for a PDF image that can be drawn to a canvas
 */
public abstract class RenderableImage {
	
	/**
	 * Null means the image has no visibility condition and isVisible returns true.
	 */
	private OptionalContentVisibility renderCheck;
	/**
	 * @return the decode values, or null if every pair is the default 0 1
	 */
	protected static double[] parseDecodeArray(PDFObject decode) throws PDFException 
	{
		if (decode!=null && decode instanceof PDFArray) {
			PDFArray varr=(PDFArray)decode;
			double[] res=new double[varr.size()];
			for (int i=0;i<varr.size();i++) 
			{
				res[i]=PDFNumbers.toDouble(varr.get(i));
			}
			// Pairs are compared with the default 0 1; for example [0 1 1 0] is returned because
			// its second pair is reversed, while [0 1 0 1] gives null.
			for (int i=0;i<res.length/2;i++)
			{
				if (res[i*2]!=0.0 || res[i*2+1]!=1.0) return res;
			}
			return null;
		}
		return null;
	}
	/**
	 * Canvas clip widened by one pixel on each side, then kept within 0..width and 0..height;
	 * getClipBounds returns a new Rect, so editing it leaves the canvas clip unchanged.
	 */
	protected Rect clipToBounds(Canvas c, int width, int height) {
		Rect tClip=c.getClipBounds();
		tClip.top--;
		tClip.top=(tClip.top<0 ? 0 : tClip.top);
		tClip.bottom++;
		tClip.bottom=(tClip.bottom<=height ? tClip.bottom : height);
		tClip.left--;
		tClip.left=(tClip.left<0 ? 0 : tClip.left);
		tClip.right++;
		tClip.right=(tClip.right<=width ? tClip.right : width);
		
		return tClip;
	}
	/**
	 * 
	 * @return Returns an image decoder 
	 * @throws PDFException
	 */
	public abstract ImageReader createDecoder() throws PDFException;
	
	public void drawErrorCross(Canvas c) {
		Paint p=new Paint();
		p.setColor(Color.RED);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(5.0f);
		p.setAntiAlias(true);
		
		c.drawRect(new Rect(5,5,getWidth()-5,getHeight()-5), p);
		c.drawLine(0,0,getWidth(),getHeight(), p);
		c.drawLine(0,getHeight(),getWidth(),0, p);
	}
	
	public void draw(Canvas c, Paint p)
	{
		// Any failure while creating the decoder or rendering, errors included, falls back to the
		// cross.
		try {
			ImageRenderer.draw(createDecoder(), getOptions(), getColorSpace(), getDecodeArray(), c, p);
		} catch (Throwable e) {
			drawErrorCross(c);
		}
	}
	
	public void setRenderCheck(OptionalContentVisibility renderCheck) {
		this.renderCheck = renderCheck;
	}
	
	public abstract ImageOptions getOptions();
	
	public abstract double[] getDecodeArray();
	
	public boolean isVisible() {
		return renderCheck == null || renderCheck.isVisible();
	}
	
	public abstract ColorSpace getColorSpace();
	
	public abstract int getWidth();
	public abstract int getHeight();
}
