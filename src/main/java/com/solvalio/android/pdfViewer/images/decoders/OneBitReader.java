package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

public class OneBitReader extends ReaderFactoryBase
{
	/**
	 * Creates a OneBitReader.
	 * 
	 * @param sdStream the image stream
	 */
	public OneBitReader(PDFStream sdStream) throws PDFException 
	{
		super(sdStream);
	}

	@Override
	protected void decodeRow(byte[] d, int[][] c, int xpos, int clipWidth) 
	{
		// eight samples per byte, highest bit first
		for (int p1 = xpos; p1 < clipWidth; p1++)
		{
			c[0][p1] = (d[p1 / 8] >> (7 - p1 % 8)) & 1;
		}
	}
}
