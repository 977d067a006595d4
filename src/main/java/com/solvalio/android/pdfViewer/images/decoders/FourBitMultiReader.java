/*
 * Splits interleaved 4-bit pixel data into per-channel arrays, two samples per byte.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class FourBitMultiReader extends ImageReaderBase
{
	// high nibble first, then low nibble
	private static final int SHIFT_TABLE[] = { 4, 0 };
	private int samplesPerPixel;

	public FourBitMultiReader(PDFStream str, int sPP) throws PDFException
	{
		super(str, sPP);
		this.samplesPerPixel = sPP;
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth)
	{
		// Start byte and nibble come from the sample offset xpos * samplesPerPixel; with 3
		// channels and xpos 1 that is 1.5 bytes, so p is 1 and tch is 1, the low nibble.
		int p = xpos * samplesPerPixel / 2;
		int tch = samplesPerPixel * xpos % 2;

		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			for (int l = 0; l < samplesPerPixel; l++)
			{
				c[l][p1] = (d[p] >> SHIFT_TABLE[tch]) & 15;
				tch = 1 - tch;
				if (tch == 0)
					p++;
			}
		}
	}
}
