/*
 * Stand-in for the PDF library's colour engine, which isn't in the tree: PDFBox's colour spaces
 * turn colours into RGB.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfViewer.content.ResourceScope;

/**
 * A colour space: how many components its colours have, and their RGB.
 */
public class ColorSpace {
	public static final ColorSpace GRAY = new ColorSpace(PDDeviceGray.INSTANCE);
	public static final ColorSpace RGB = new ColorSpace(PDDeviceRGB.INSTANCE);
	public static final ColorSpace CMYK = new ColorSpace(PDDeviceCMYK.INSTANCE);

	final PDColorSpace space;

	ColorSpace(PDColorSpace space) {
		this.space = space;
	}

	/**
	 * The colour space that the object names or describes, a name not of a device space looked up
	 * among the ColorSpace resources; null for none.
	 */
	public static ColorSpace create(PDFObject cs, ResourceScope resources) throws PDFException {
		PDFObject named = cs instanceof PDFName ? resources.get("ColorSpace", ((PDFName) cs).getName()) : null;
		if (named != null) {
			cs = named;
		}
		if (cs == null) {
			return null;
		}
		try {
			PDColorSpace space = PDColorSpace.create(cs.getCOSObject());
			return space instanceof PDIndexed ? new IndexedColorSpace((PDIndexed) space) : new ColorSpace(space);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	public int getNumComponents() {
		return space.getNumberOfComponents();
	}

	public float[] getInitialColor() {
		return space.getInitialColor().getComponents();
	}

	/**
	 * The ARGB colour of the components, each 0 to 1 (an index for Indexed).
	 */
	public int toColor(float[] components) {
		try {
			float[] rgb = space.toRGB(components);
			return Color.rgb(Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The colours of image rows of 8-bit samples.
	 */
	public ColorModel getColorModel() {
		return new ColorModel(getNumComponents()) {
			@Override
			public int getColor(int[][] rows, int x) {
				float[] components = new float[rows.length];
				for (int i = 0; i < rows.length; i++) {
					components[i] = rows[i][x] / 255f;
				}
				return toColor(components);
			}
		};
	}
}
