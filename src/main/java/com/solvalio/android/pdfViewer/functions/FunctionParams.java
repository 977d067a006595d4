package com.solvalio.android.pdfViewer.functions;

/**
 * The entries of a function dictionary: Domain and Range as [min, max] pairs, and the C0, C1 and
 * N of an exponential function.
 */
public class FunctionParams {
	public float[][] domain;
	public float[][] range;
	public float[] c0;
	public float[] c1;
	public double exponent;
}
