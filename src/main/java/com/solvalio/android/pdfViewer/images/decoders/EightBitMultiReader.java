/*
 * Splits interleaved 8-bit pixel data into one array per channel; sample l of pixel p sits at byte
 * p * samplesPerPixel + l, and masking with 0xff turns signed bytes into 0..255.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class EightBitMultiReader extends ImageReaderBase
{
	private int samplesPerPixel;

	public EightBitMultiReader(PDFStream str, int sPP) throws PDFException
	{
		super(str, sPP);
		this.samplesPerPixel = sPP;
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth)
	{
		for (int p = xpos; p < clipWidth; p++)
		{
			for (int l = 0; l < samplesPerPixel; l++)
			{
				c[l][p] = d[p * samplesPerPixel + l] & 0xff;
			}
		}
	}

}
