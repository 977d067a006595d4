package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class SixteenBitReader extends ReaderFactoryBase
{
	/**
	 * Creates a SixteenBitReader.
	 * 
	 * @param sdStream the image stream
	 */
	public SixteenBitReader(PDFStream sdStream) throws PDFException 
	{
		super(sdStream);
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth) 
	{
		// two bytes per sample, high byte first
		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			c[0][p1] = ((d[p1 * 2] & 0xff) << 8) | (d[p1 * 2 + 1] & 0xff);
		}
	}
}
