package com.solvalio.android.pdfViewer.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.core.ContentReader;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.path.ContentRenderer;
import com.solvalio.android.pdf.path.PathRenderer;
import com.solvalio.android.util.GraphicsUtils;

import java.io.IOException;

/**
 * A drawable form XObject.  This is a special kind of stream that encapsulates
 * a set of drawing instructions.
 */
public class FormXObject {
	
	/**
	 * Basic constructor
	 */
	public FormXObject(PDFStream contents, FontSet fonts, ResourceScope resources, RectF bounds,
			RectF outerBounds, RectF transformedBounds, OptionalContentVisibility visibility,
			Matrix matrix, boolean transparencyGroup, boolean forceBlending) {
		this.document = contents;
		this.fonts = fonts;
		this.resources = resources;
		this.bounds = outerBounds;
		this.formBox = transformedBounds;
		this.optionalContent = visibility;
		this.matrix = matrix;
		this.isGroup = transparencyGroup;
	}

	/**
	 * @return the bounding rectangle for the form, mapped through the form's transform.
	 */
	public RectF getTransformedBounds() {
		RectF ret = new RectF();
		matrix.mapRect(ret, bounds);
		return ret;
	}
	
	/**
	 * Draw the form to the given canvas
	 */
	public void draw(Canvas c, Matrix initialTM) throws PDFException {		
		// Apply the form's transform to the CTM
		int restoreSnap = c.save();
		c.concat(matrix);
		
		ContentRenderer renderer = new ContentRenderer(resources, fonts, c, initialTM);
		renderer.render(new ContentReader(document.getDecodedData()));
		
		// Restore the initial TM
		c.restoreToCount(restoreSnap);
	}
	
	/**
	 * Draw the form to fit into the rectangle passed
	 */
	public void drawScaled(Canvas c, RectF bbox) throws PDFException {
		// Capture the initial CTM
		int restoreSnap = c.save();

		// Scale the CTM to fit the transformed bounds into the bounding rectangle
		if (formBox.width() > 0 && formBox.height() > 0) {
			// Apply a flip so that the form will be draw upright
			Matrix fixup = new Matrix();
			fixup.setValues(GraphicsUtils.toMatrixArray(1, 0, 0, -1, 0, bbox.height()));
			c.concat(fixup);
			
			float xScale = (bbox.left - bbox.right) / (formBox.left - formBox.right);
			float yScale = (bbox.top - bbox.bottom) / (formBox.top - formBox.bottom);
			c.scale(xScale, yScale);
			
			c.translate(-formBox.left, -formBox.top);
			c.concat(matrix);
		}		
		
		ContentRenderer renderer = new ContentRenderer(resources, fonts, c, new Matrix());
		renderer.render(new ContentReader(document.getDecodedData()));
		
		// Restore the initial TM
		c.restoreToCount(restoreSnap);
	}

	/**
	 * Draw the form as greyscale pixels
	 */
	public int[] renderGrayscale(int background, RectF bounds, Matrix matrix, RectF deviceBounds, Matrix toDevice) throws PDFException, IOException {

		/**
		 * First, copy the update rectangle; the offscreen buffer is sized to it.
		 */
		RectF update = new RectF(bounds);
		RectF source = new RectF(update);
		RectF expanded = new RectF(source);

		/**
		 * Now, create an offscreen buffer to draw into.
		 */
		Bitmap buffer = Bitmap.createBitmap((int) expanded.width(), (int) expanded.height(), Bitmap.Config.ARGB_8888);

		/**
		 * We'll start out by setting up the initial CTM so that we draw in the proper place on the offscreen
		 * buffer.
		 */
		Canvas comp = new Canvas(buffer);
		comp.translate(-bounds.left, -bounds.top);
		comp.translate(source.left - expanded.left, source.top - expanded.top);
		comp.concat(matrix);
		
		// Fill it with the background colour
		comp.drawColor(background);
		
		// And do the drawing using the transformation that we used on the initial CTM above to
		// get things lined up.
		draw(comp, toDevice);
		

    	int[] rast = new int[buffer.getWidth() * buffer.getHeight()];
    	
    	// Pull the buffer out of the Bitmap instance
    	buffer.getPixels(rast, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());

    	width = buffer.getWidth();
    	height = buffer.getHeight();
        for (int y = 0; y < height; y++) {
        	for (int x = 0; x < width; x++) {
        		int c = rast[y * width + x];
        		float red=Color.red(c);
        		float green=Color.green(c);
        		float blue=Color.blue(c);
        		
        		int newC = (int) (red * 0.299f + green * 0.587f + blue * 0.114f);
        		rast[y * width + x] = (newC << 24) | 0xFFFFFF;
        	}
        }
        
    	return rast;
		
	}
	
	/**
	 * Draw the form into the ContentRenderer instance, restoring its
	 * resources and fonts afterwards.
	 */
	public void drawInto(ContentRenderer renderer) throws PDFException {
		// Save state info
		int restoreSnap = renderer.canvas.save();
		ResourceScope priorResources = renderer.getResources();
		FontSet priorFonts = renderer.getFonts();
		
		// Apply the form's transform to the CTM
		renderer.canvas.concat(matrix);
		renderer.setResources(resources);
		renderer.setFonts(fonts);

		// Draw the form
		renderer.render(new ContentReader(document.getDecodedData()));
		
		// And restore the state
		renderer.setResources(priorResources);
		renderer.setFonts(priorFonts);
		renderer.canvas.restoreToCount(restoreSnap);
	}
	
	/**
	 * Draw the form into the PathRenderer instance, restoring its
	 * resources and fonts afterwards.
	 */
	public void paintInto(PathRenderer p) throws PDFException {
		// Save initial environment info
		p.canvas.save();
		p.canvas.concat(matrix);
		// Clip to the form's bounding box
		Path box = new Path();
		box.addRect(bounds, Path.Direction.CW);
		p.canvas.clip(box);
		p.canvas.flush();
		
		ResourceScope priorResources = p.resources;
		FontSet priorFonts = p.fonts;
		
		// Draw the content
		p.resources = this.resources;
		p.fonts = this.fonts;
		p.processContent(new ContentReader(document.getDecodedData()), isGroup);
		
		// And restore state
		p.resources = priorResources;
		p.fonts = priorFonts;
		p.canvas.restore();
	}

	
	/**
	 * Returns true if this form is visible given the current configuration of the optional content.
	 */
	public boolean isVisible() {
		return optionalContent == null || optionalContent.isVisible();
	}
	
	/**
	 * Form contents stream.
	 */
	private PDFStream document;
	
	/**
	 * Fonts used within this form
	 */
	private FontSet fonts;
	
	/**
	 * Resources used within this form
	 */
	private ResourceScope resources;
	
	/**
	 * Bounding box for the form. (untransformed)
	 */
	private RectF bounds;
	private RectF formBox;
	
	/**
	 * Optional content visibility for this form
	 */
	private OptionalContentVisibility optionalContent;
	
	/**
	 * transform applied to the form
	 */
	private Matrix matrix;
	
	/**
	 * True if a transparency group should be used to render this form
	 */
	private boolean isGroup;

	/**
	 * Width and height of the last greyscale rendering
	 */
	public int width, height;
}
