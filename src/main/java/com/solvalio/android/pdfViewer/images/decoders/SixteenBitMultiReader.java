/*
 * Unpacks rows of 16-bit samples into one array per component, with several components interleaved
 * per pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class SixteenBitMultiReader extends ImageReaderBase
{
	private int samplesPerPixel;

	public SixteenBitMultiReader(PDFStream str, int sPP) throws PDFException
	{
		super(str, sPP);
		this.samplesPerPixel = sPP;
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth)
	{
		// two bytes per sample, high byte first
		for (int p = xpos; p < clipWidth; p++)
		{
			for (int l = 0; l < samplesPerPixel; l++)
			{
				// This is the byte offset of component l of pixel p. With three components,
				// component 1 of pixel 2 starts at (6+1)*2 = 14.
				int o = (p * samplesPerPixel + l) * 2;
				c[l][p] = ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
			}
		}
	}
}
