/*
 * Checks the exponential transfer function: input clamped to the domain, output clamped to the
 * range, and the defaults used when C0, C1 and Range are absent.
 */
package com.solvalio.android.pdfViewer.functions;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.solvalio.android.pdf.PDFException;

public class TransferFunctionTest {

	@Test
	public void evaluatesTypeTwoFunctionClampingDomainAndRange() throws PDFException {
		FunctionParams params = new FunctionParams();
		params.domain = new float[][] { { 0, 1 } };
		params.range = new float[][] { { 0, 1 }, { 0, 0.5f } };
		params.c0 = new float[] { 0.2f, 1 };
		params.c1 = new float[] { 1, 0 };
		params.exponent = 2;
		ColorFunction function = new TransferFunction(params);
		// y = C0 + x^N (C1 - C0)
		assertArrayEquals(new float[] { 0.4f, 0.5f }, function.evaluate(new float[] { 0.5f }, null), 1e-6f);
		// Input 3 clamps to the domain's top, 1, which gives C1 itself; an output array may be
		// passed in or left null.
		assertArrayEquals(new float[] { 1, 0 }, function.evaluate(new float[] { 3 }, new float[2]), 1e-6f);

		// Without C0, C1 and Range: one output, C0 = 0 and C1 = 1.
		FunctionParams cube = new FunctionParams();
		cube.domain = new float[][] { { -1, 1 } };
		cube.exponent = 3;
		// (−0.5)³ = −0.125; with no Range there is nothing to clamp the negative result to.
		assertArrayEquals(new float[] { -0.125f }, new TransferFunction(cube).evaluate(new float[] { -0.5f }, null), 1e-6f);
	}
}
