package com.solvalio.android.pdfViewer.content;

import android.graphics.Matrix;

import com.solvalio.android.pdfViewer.fonts.FontContext;
import com.solvalio.android.pdfViewer.fonts.FontFactory;

public class GraphicsState implements Cloneable {
	/*
	 * Values within the graphics state
	 */
	private double translateX = 0.0;
	private double translateY = 0.0;
	private double scaleX = 1.0;
	private double rotation = 0.0;
	private FontContext font = FontFactory.getDefaultFont();
	private double skew = 0.0;
	public double charSpacing = 0.0;
	public double wordSpacing = 0.0;
	public double horizontalScale = 0.0;
	public double leading = 0.0;
	
	/**
	 * The current text matrix
	 */
	private Matrix textMatrix = new Matrix();
	
	/**
	 * The mode for rendering text
	 */
	private int renderMode = 0;
	
	/**
	 * Get the translation in the Y direction
	 */
	public double getTranslateY() {
		return translateY;
	}
	
	/**
	 * Copy the current graphics state
	 */
	@Override
	public Object clone() {
		GraphicsState ret = new GraphicsState();
		ret.font = font;
		ret.translateX = translateX;
		ret.translateY = translateY;
		ret.scaleX = scaleX;
		ret.rotation = rotation;
		ret.textMatrix = new Matrix(textMatrix);
		ret.renderMode = renderMode;
		ret.skew = skew;
		ret.charSpacing = charSpacing;
		ret.wordSpacing = wordSpacing;
		ret.horizontalScale = horizontalScale;
		ret.leading = leading;
		return ret;
	}
	
	/**
	 * Return the translation in the X direction
	 */
	public double getTranslateX() {
		return translateX;
	}

	public double getScaleX() {
		return scaleX;
	}
}
