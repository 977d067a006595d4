package com.solvalio.android.pdfViewer.functions;

import com.solvalio.android.pdf.PDFException;

public class TransferFunction implements ColorFunction {
	
	/**
	 * The parameters describing the exponential transfer function.
	 */
	private FunctionParams params;
	
	/**
	 * The number of output values to expect.  This will be 1 if the number
	 * of output components is not known.
	 */
	private int compCount = 1;
	
	/**
	 * Once evaluated, these are the clamped inputs that were used.
	 */
	float[] clampedInput;

	/**
	 * Construct an exponential function from the parameters
	 */
	TransferFunction(FunctionParams params) {
		this.params = params;
		if (this.params.range != null) {
			compCount = this.params.range.length;
		} else if (this.params.c0 != null) {
			compCount = this.params.c0.length;
		} else if (this.params.c1 != null) {
			compCount = this.params.c1.length;
		}
	}

	@Override
	/**
	 * Evaluate the exponential function for the input passed
	 */
	public float[] evaluate(float[] in, float[] out) throws PDFException {

		// Construct the input array that we'll use for processing
		if (clampedInput == null || clampedInput.length != in.length) {
			clampedInput = new float[in.length];
		}

		// Clamp the input values
		for (int i = 0; i < in.length; i++) {
			float value = in[i];
			float min = params.domain[i][0];
			float max = params.domain[i][1];

			value = Math.max(value, min);
			value = Math.min(value, max);
			clampedInput[i] = value;
		}

		// Allocate a buffer for the exponential calculation
		if (out == null || out.length != compCount) {
			out = new float[compCount];
		}

		// Calculate the function once for each output component
		for (int i = 0; i < compCount; i++) {
			double c0 = 0.0;
			if (params.c0 != null && params.c0.length > i) {
				c0 = params.c0[i];
			}
			double c1 = 1.0;
			if (params.c1 != null && params.c1.length > i) {
				c1 = params.c1[i];
			}
			
			double exp = params.exponent;

			out[i] = (float) (c0 + (Math.pow(clampedInput[0], exp) * (c1 - c0)));
		}
		
		// Perform range clamping if necessary
		if (params.range != null) {
			for (int i = 0; i < params.range.length; i++) {
				float value = out[i];
				float min = params.range[i][0];
				float max = params.range[i][1];

				value = Math.max(value, min);
				value = Math.min(value, max);
				out[i] = value;
			}
		}
		return out;
	}
}
