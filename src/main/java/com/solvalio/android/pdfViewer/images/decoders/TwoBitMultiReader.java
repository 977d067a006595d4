/*
 * Unpacks rows of 2-bit samples into one array per component, with several components interleaved
 * per pixel.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class TwoBitMultiReader extends ImageReaderBase
{
	private int samplesPerPixel;

	public TwoBitMultiReader(PDFStream str, int sPP) throws PDFException
	{
		super(str, sPP);
		this.samplesPerPixel = sPP;
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth)
	{
		// four samples per byte, highest bits first
		int p = xpos * samplesPerPixel / 4;
		// Pixel xpos starts at sample xpos*samplesPerPixel, packed four to a byte. For three
		// components and xpos 3, sample 9 lies in byte 2 at slot 1.
		int tch = samplesPerPixel * xpos % 4;

		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			for (int l = 0; l < samplesPerPixel; l++)
			{
				c[l][p1] = (d[p] >> (6 - tch * 2)) & 3;
				tch = (tch + 1) % 4;
				if (tch == 0)
					p++;
			}
		}
	}
}
