/*
 * Describes a sampled image XObject. Its size, Decode array, colour space and drawing options are
 * read from the stream once, when it is built. Each createDecoder call then makes a fresh row
 * reader for its samples.
 */
package com.solvalio.android.pdfViewer.images;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.images.decoders.ImageReader;
import com.solvalio.android.pdfViewer.images.decoders.ImageReaderBase;
import com.solvalio.android.pdfViewer.images.decoders.ReaderFactoryBase;

/**
 * An image XObject of samples (or a stencil mask), its rows read by the image readers.
 */
public class SampledImage extends RenderableImage {
	private final PDFStream stream;
	private final ColorSpace colorSpace;
	private final ImageOptions options;
	private final double[] decode;
	private final int width, height;

	public SampledImage(PDFStream stream, ColorSpace cs, ImageOptions options) throws PDFException {
		this.stream = stream;
		this.colorSpace = cs;
		this.options = options;
		decode = parseDecodeArray(stream.get("Decode"));
		// Width and Height are read once here, and the getters below return these stored values.
		width = PDFNumbers.toInt(stream.get("Width"));
		height = PDFNumbers.toInt(stream.get("Height"));
	}

	@Override
	public ImageReader createDecoder() throws PDFException {
		// A null colour space counts as one component, so such images take the single-channel
		// reader. Any other component count goes to the multi-channel reader with that count.
		int channels = colorSpace == null ? 1 : colorSpace.getNumComponents();
		return channels == 1 ? ReaderFactoryBase.createReader(stream) : ImageReaderBase.createReader(stream, channels);
	}

	@Override
	public ImageOptions getOptions() {
		return options;
	}

	@Override
	public double[] getDecodeArray() {
		return decode;
	}

	@Override
	public ColorSpace getColorSpace() {
		return colorSpace;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
