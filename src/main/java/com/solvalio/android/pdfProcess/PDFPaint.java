package com.solvalio.android.pdfProcess;

/**
 * How shapes written to page content are painted: filled or stroked, with which colour and width.
 */
public class PDFPaint {
	public enum Style {
		FILL, STROKE
	}

	private int fillColor;
	private int strokeColor;
	private Style style = Style.FILL;
	private float strokeWidth = 1;

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public Style getStyle() {
		return style;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
