package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.nativ.JPEG2000Decoder;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageReader;

/**
* Represents a PDF image object with a JPX (JPEG 2000) encoded image.
* Renders the image to a specified canvas
*/
public class Jpeg2000Image extends RenderableImage {
	
	/**
	 * The width of the image
	 */
	private int width;

	/**
	 * The height of the image
	 */
	private int height;
	
	/**
	 * The dictionary for the image
	 */
	private PDFStream dict;

	/**
	 * The ImageOptions for the image
	 */
	private ImageOptions options;
	
	private int[] palette;
	
	private boolean nativeAvailable;
	
	/**
	 * Constructs a new JPEG 2000 image
	 * @param dict The dictionary defining the image
	 * @throws PDFException 
	 */
	public Jpeg2000Image(PDFStream dict, ColorSpace cs, ImageOptions options) throws PDFException {
		/* get image parameters */
		this.width = PDFNumbers.toInt(dict.get("Width")); //$NON-NLS-1$
		this.height = PDFNumbers.toInt(dict.get("Height"));	//$NON-NLS-1$
		
		this.dict = dict;
		
		this.options = options;
		
		if (cs instanceof IndexedColorSpace)
			palette=((IndexedColorSpace)cs).getPalette();
		
		nativeAvailable=JPEG2000Decoder.isNativeAvailable();
	}
	
	@Override
	public ImageReader createDecoder() throws PDFException {
		return null;
	}

	private void drawFallback(Canvas c) {
		// fall back to drawing an X
		drawErrorCross(c);
	}
	private void decodeNative(Canvas c, Paint paint) throws PDFException 
	{
		Rect clipBounds=clipToBounds(c, width, height);
		if (clipBounds.width()<=0 || clipBounds.height()<=0) return;
		if (JPEG2000Decoder.decodeAndPaintBA(dict.getStreamData("JPXDecode"), c, clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom, paint, palette)!=0)
		{
			drawFallback(c);
		}
	}
	
	/**
	 * Draws the image
	 */
	@Override
	public void draw(Canvas c, Paint paint) {
		try {
			if (nativeAvailable) {
				try {
					boolean aa=paint.isAntiAlias();
					paint.setAntiAlias(false);
					
					try {
						decodeNative(c, paint);
					} finally {
						paint.setAntiAlias(aa);
					}
				} catch (Throwable e1) {
					ErrorLogger.log(e1);
					nativeAvailable=false;
					drawFallback(c);
				}
			} else {
				drawFallback(c);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorLogger.log(e);
			PDFErrorHandling.addError(e, "Error creating image: ");
			drawFallback(c);
		}
	}

	/**
	 * @return the ImageOptions Object for the image 
	 */
	@Override
	public ImageOptions getOptions() {
		return options;
	}
	
	/**
	 * @return the DecodeArray for the image
	 */
	@Override
	public double[] getDecodeArray() {
		return null;
	}

	/**
	 * @return the ColorSpace instance for the image 
	 */
	@Override
	public ColorSpace getColorSpace() {
		return null;
	}

	/**
	 * @return the width of the image in pixels
	 */
	@Override
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height of the image in pixels
	 */
	@Override
	public int getHeight() {
		return height;
	}
}
