/*
 * Unpacks rows of 1-bit samples into one array per component, with several components interleaved
 * per pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class OneBitMultiReader extends ImageReaderBase
{
	private int samplesPerPixel;

	public OneBitMultiReader(PDFStream str, int sPP) throws PDFException
	{
		super(str, sPP);
		this.samplesPerPixel = sPP;
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth)
	{
		// eight samples per byte, highest bit first
		int p = xpos * samplesPerPixel / 8;
		// Pixel xpos starts at bit xpos*samplesPerPixel. For three components and xpos 3 that is
		// bit 9, so p is byte 1 and tch is bit 1.
		int tch = samplesPerPixel * xpos % 8;

		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			for (int l = 0; l < samplesPerPixel; l++)
			{
				c[l][p1] = (d[p] >> (7 - tch)) & 1;
				tch = (tch + 1) % 8;
				if (tch == 0)
					p++;
			}
		}
	}
}
