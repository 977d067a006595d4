/*
 * Base for multi-channel readers; createReader reads BitsPerComponent and returns the matching 1,
 * 2, 4, 8 or 16-bit reader for the given channel count, throwing PDFException for any other depth.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;

public abstract class ImageReaderBase extends ImageReader
{
	protected ImageReaderBase(PDFStream str, int channels) throws PDFException
	{
		super(str,channels);
	}
	
	public static ImageReader createReader(PDFStream str, int channels) throws PDFException
	{
		int p = PDFNumbers.toInt(str.get("BitsPerComponent")); //$NON-NLS-1$
		switch (p)
		{
			case 1:
				return new OneBitMultiReader(str, channels);
			case 2:
				return new TwoBitMultiReader(str, channels);
			case 4:
				return new FourBitMultiReader(str, channels);
			case 8:
				return new EightBitMultiReader(str, channels);
			case 16:
				return new SixteenBitMultiReader(str, channels);
			default:
				// Depths such as 3 or 12 end up here.
				throw new PDFException("Invalid image bits: " + p);
		}
	}
}
