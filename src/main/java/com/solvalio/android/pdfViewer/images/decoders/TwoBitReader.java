/*
 * Single-channel reader for 2-bit samples, four per byte with the highest bits first; it decodes
 * the whole row whatever the clip columns are.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class TwoBitReader extends ReaderFactoryBase
{
	/**
	 * Creates a TwoBitReader.
	 * 
	 * @param sdStream the image stream
	 */
	public TwoBitReader(PDFStream sdStream) throws PDFException 
	{
		super(sdStream);
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth) 
	{
		// four samples per byte, highest bits first
		int pbyte = width / 4;
		int p1 = 0;
		for (int p = 0; p < pbyte; p++)
		{
			c[0][p1] = (d[p] >> 6) & 3;
			c[0][p1 + 1] = (d[p] >> 4) & 3;
			c[0][p1 + 2] = (d[p] >> 2) & 3;
			c[0][p1 + 3] = d[p] & 3;
			p1 += 4;
		}

		// Leftover samples come from the last partial byte: width 6 gives one full byte of four
		// samples, then two from bits 7-6 and 5-4 of byte 1.
		pbyte = c[0].length % 4;

		if (pbyte != 0)
		{
			int shift = 6;
			for (int p = 0; p < pbyte; p++)
			{
				c[0][p1 + p] = (d[width / 4] >> shift) & 3;
				shift -= 2;
			}
		}
	}
}
