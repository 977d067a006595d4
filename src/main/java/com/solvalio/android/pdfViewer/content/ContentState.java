package com.solvalio.android.pdfViewer.content;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import org.apache.pdfbox.pdmodel.font.PDFont;

import com.solvalio.android.pdf.g.ImageData;
import com.solvalio.android.pdf.path.DrawTarget;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.util.GraphicsUtils;

/**
 * The graphics state of content being drawn: the CTM, the fill and stroke colours and line style,
 * the text state, and the target whose canvas holds the transform and clip that q and Q save and
 * restore.
 */
public class ContentState {
	public interface Painter {
		void paint(Path path, DrawTarget target, Matrix ctm, Paint paint);
	}

	/**
	 * Paints in the paint's colour; the canvas already holds the CTM.
	 */
	private static final Painter COLOUR = (path, target, ctm, paint) -> target.drawPath(path, paint);

	public final DrawTarget target;
	public Matrix ctm;
	public String pendingClip;
	public ColorSpace fillSpace = ColorSpace.GRAY;
	public ColorSpace strokeSpace = ColorSpace.GRAY;
	public PDFont font;
	public float fontSize, charSpacing, wordSpacing, horizontalScale = 100, leading, rise;
	public int renderMode;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = GraphicsUtils.createStrokePaint(1);
	private ImageData activeObject;
	private Path clipPath;

	public ContentState(DrawTarget target, Matrix ctm) {
		this.target = target;
		this.ctm = new Matrix(ctm);
		strokePaint.setAntiAlias(true);
	}

	/**
	 * A copy to save: changes to either leave the other as it was.
	 */
	public ContentState copy() {
		ContentState copy = new ContentState(target, ctm);
		copy.pendingClip = pendingClip;
		copy.fillSpace = fillSpace;
		copy.strokeSpace = strokeSpace;
		copy.font = font;
		copy.fontSize = fontSize;
		copy.charSpacing = charSpacing;
		copy.wordSpacing = wordSpacing;
		copy.horizontalScale = horizontalScale;
		copy.leading = leading;
		copy.rise = rise;
		copy.renderMode = renderMode;
		copy.fillPaint = new Paint(fillPaint);
		copy.strokePaint = new Paint(strokePaint);
		copy.activeObject = activeObject;
		return copy;
	}

	/**
	 * The text object between BT and ET, else null.
	 */
	public ImageData getActiveObject() {
		return activeObject;
	}

	public void setActiveObject(ImageData text) {
		activeObject = text;
	}

	public Painter getStrokePainter() {
		return COLOUR;
	}

	public Painter getFillPainter() {
		return COLOUR;
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	/**
	 * The outlines of the glyphs shown in a clipping text mode since the last clip was applied.
	 */
	public Path getClipPath() {
		return clipPath;
	}

	public void addClipPath(Path glyph) {
		if (clipPath == null) {
			clipPath = new Path();
		}
		clipPath.addPath(glyph);
	}

	public void clearClipPath() {
		clipPath = null;
	}
}
