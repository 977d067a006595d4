package com.solvalio.android.pdf.path;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.g.ImageData;
import com.solvalio.android.pdfViewer.g.ClipPath;
import com.solvalio.android.pdfViewer.images.RenderableImage;

/**
 * The canvas that content is drawn on, in user space: the canvas's matrix holds the CTM.
 */
public class DrawTarget {
	private final Canvas canvas;
	/**
	 * The text object that glyphs are drawn for, else null.
	 */
	public ImageData resources;
	/**
	 * A clip set by the path that is being painted; it applies from the next flush on.
	 */
	private Path pendingClip;

	public DrawTarget(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setResources(ImageData resources, Matrix ctm) {
		this.resources = resources;
	}

	public void concatMatrix(Matrix m) {
		canvas.concat(m);
	}

	public void concat(Matrix m) {
		canvas.concat(m);
	}

	public void save() {
		canvas.save();
	}

	public void restore() {
		canvas.restore();
	}

	/**
	 * Clips to the path (copied) at the next flush, so that a path painted by the operator that
	 * ends it is painted whole, as PDF paints before it clips.
	 */
	public void clip(Path path) {
		pendingClip = new Path(path);
	}

	public void flush() {
		if (pendingClip != null) {
			canvas.clipPath(pendingClip);
			pendingClip = null;
		}
	}

	public void finishContent() {
		flush();
	}

	public void drawPath(Path path, Paint paint) {
		canvas.drawPath(path, paint);
	}

	/**
	 * Paints the path inside the clip region only.
	 */
	public void drawClipped(Path path, ClipPath clip, Matrix ctm, Paint paint) {
		canvas.save();
		canvas.clipPath(clip);
		canvas.drawPath(path, paint);
		canvas.restore();
	}

	/**
	 * Draws the image into the unit square, its first row at the top.
	 */
	public void drawImage(RenderableImage image, Paint paint) {
		canvas.save();
		canvas.translate(0, 1);
		canvas.scale(1f / image.getWidth(), -1f / image.getHeight());
		image.draw(canvas, paint);
		canvas.restore();
	}
}
