package com.solvalio.android.pdfViewer.images.decoders;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;

import java.io.DataInputStream;

public abstract class ReaderFactoryBase extends ImageReader
{	
	/**
	 * Creates a single-channel image reader.
	 * 
	 * @param str the image stream
	 * @throws PDFException
	 */
	protected ReaderFactoryBase(PDFStream str) throws PDFException 
	 {		
	    super(str, 1);	    
	}
	
	protected ReaderFactoryBase(DataInputStream ds, int width, int height, int bitsPerComponent)
	{
		super(ds, width, height, bitsPerComponent, 1);
	}


	/**
	 * @param sdStream the image stream
	 * @return a reader chosen by the BitsPerComponent value
	 * @throws PDFException if BitsPerComponent is not 1, 2, 4, 8 or 16
	 */
	public static ReaderFactoryBase createReader(PDFStream sdStream) throws PDFException
	{
		int p=PDFNumbers.toInt(sdStream.get("BitsPerComponent")); //$NON-NLS-1$
		switch(p) {
		case 1:
			return new OneBitReader(sdStream);
		case 2:
			return new TwoBitReader(sdStream);
		case 4:
			return new FourBitReader(sdStream);
		case 8:
			return new EightBitReader(sdStream);
		case 16:
			return new SixteenBitReader(sdStream);
		default:
			throw new PDFException("Invalid image bits: "+p);
		}
	}
}
