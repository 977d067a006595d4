package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class FourBitReader extends ReaderFactoryBase
{
	/**
	 * Creates a FourBitReader.
	 * 
	 * @param sdStream the image stream
	 */
	public FourBitReader(PDFStream sdStream) throws PDFException 
	{
		super(sdStream);
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth) 
	{
		// high nibble first, then low nibble
		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			c[0][p1] = (d[p1 / 2] >> (4 - p1 % 2 * 4)) & 15;
		}
	}
}
