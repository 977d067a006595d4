/*
 * Single-channel reader for 8-bit samples: each byte in the clipped column range becomes one
 * sample, masked with 0xff so values run 0..255 instead of going negative.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class EightBitReader extends ReaderFactoryBase
{
	/**
	 * Creates an EightBitReader.
	 * 
	 * @param sdStream the image stream
	 */
	public EightBitReader(PDFStream sdStream) throws PDFException 
	{
		super(sdStream);
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth) 
	{
		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			c[0][p1] = (int)d[p1] & 0xff;
		}
	}
}
