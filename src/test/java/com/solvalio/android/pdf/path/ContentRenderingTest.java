package com.solvalio.android.pdf.path;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.core.ContentReader;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfViewer.content.FontSet;
import com.solvalio.android.pdfViewer.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.FormXObject;
import com.solvalio.android.pdfViewer.content.OptionalContentManager;
import com.solvalio.android.pdfViewer.content.ResourceScope;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentRenderingTest {
	private static final int W = Color.WHITE, K = Color.BLACK, R = Color.RED, G = Color.GREEN, B = Color.BLUE;

	@Test
	public void pathsClipsStateAndTextArePainted() throws Exception {
		COSDictionary fonts = new COSDictionary();
		fonts.setItem("F1", new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		COSDictionary resources = new COSDictionary();
		resources.setItem(COSName.FONT, fonts);
		Bitmap page = page(resources, null,
				// nested squares, filled non-zero and even-odd; a stroked line; fill and stroke
				"1 0 0 rg 5 5 20 20 re 10 10 10 10 re f 30 5 20 20 re 35 10 10 10 re f*"
				+ " 0 0 1 RG 4 w 55 15 m 75 15 l S 0 g 0 1 0 RG 2 w 80 5 15 15 re B"
				// curves, filled; a triangle closed by h and stroked
				+ " 0 0 1 rg 5 30 m 5 50 25 50 25 30 c f 30 30 m 40 50 50 30 v f 55 30 m 55 50 75 30 y f"
				+ " 0 G 80 30 m 95 30 l 87.5 45 l h S"
				// clips, each undone by Q, and applied after the path that sets one is painted; q and Q
				// around colour and a scaling cm
				+ " q 5 55 10 20 re W n 1 0 0 rg 0 55 40 20 re f Q 0 g 25 60 10 10 re f"
				+ " q 50 55 40 20 re 60 60 20 10 re W* n 0 0 1 rg 45 50 50 30 re f Q q 4 w 40 48 20 4 re W S Q"
				+ " q 0 1 0 rg 2 0 0 2 0 80 cm 0 0 5 5 re f Q 12 80 5 5 re f"
				+ " BT /F1 30 Tf 20 80 Td [(H) -1000 (H)] TJ ET");
		assertArrayEquals(new int[] { R, R, W, R, B, W, G, K }, probe(page, 15, 15, 7, 7, 40, 15, 32, 7, 65, 15, 65, 19.5f, 80.5f, 12, 88, 12));
		assertArrayEquals(new int[] { B, W, B, B, K, W }, probe(page, 15, 40, 15, 48, 37, 34, 62, 34, 83.5f, 37.5f, 87.5f, 35));
		assertArrayEquals(new int[] { R, W, K, B, W, W, K }, probe(page, 10, 65, 20, 65, 30, 65, 55, 65, 70, 65, 47, 78, 50, 46.5f));
		assertArrayEquals(new int[] { G, K, W, K, W, K }, probe(page, 8, 88, 14, 82, 19, 82, 23.5f, 85, 60, 85, 75.5f, 85));
		// a font that the resources lack draws in Helvetica
		page = page(new COSDictionary(), null, "BT /Helv 30 Tf 20 80 Td (H) Tj ET");
		assertArrayEquals(new int[] { W, K }, probe(page, 19, 82, 23.5f, 85));
	}

	@Test
	public void formsAreDrawnScaledGreyNestedOrHidden() throws Exception {
		try (PDDocument doc = new PDDocument()) {
			PDFormXObject inner = form(doc, new PDRectangle(10, 10), null, "0 0 1 rg 0 0 10 10 re f");
			PDResources outerResources = new PDResources();
			outerResources.put(COSName.getPDFName("In"), inner);
			PDFormXObject outer = form(doc, new PDRectangle(20, 20), outerResources, "1 0 0 rg 0 0 20 20 re f /In Do 0 1 0 rg 15 0 10 5 re f");
			outer.setMatrix(AffineTransform.getTranslateInstance(10, 10));
			PDOptionalContentProperties layers = new PDOptionalContentProperties();
			PDOptionalContentGroup off = new PDOptionalContentGroup("Off");
			layers.addGroup(off);
			layers.setGroupEnabled(off, false);
			doc.getDocumentCatalog().setOCProperties(layers);
			PDFormXObject hidden = form(doc, new PDRectangle(100, 100), null, "0 g 0 0 100 100 re f");
			hidden.getCOSObject().setItem(COSName.OC, off);
			PDResources pageResources = new PDResources();
			pageResources.put(COSName.getPDFName("Out"), outer);
			pageResources.put(COSName.getPDFName("Hid"), hidden);
			pageResources.put(COSName.getPDFName("Off"), off);
			OptionalContentManager manager = new OptionalContentManager();
			manager.readProperties((PDFDictionary) PDFObject.wrap(doc.getDocumentCatalog().getCOSObject()));

			// the page draws the outer form, clipped to its box where it has moved, which draws the inner
			// one; the hidden form and the hidden marked content draw nothing
			Bitmap page = page(pageResources.getCOSObject(), manager, "/Out Do /Hid Do /OC /Off BDC 0 g 40 40 60 60 re f EMC");
			assertArrayEquals(new int[] { R, B, W, W, G, W }, probe(page, 25, 25, 15, 15, 5, 5, 50, 50, 27, 12, 32, 12));

			FormXObject form = new FormBuilder().build((PDFStream) PDFObject.wrap(outer.getCOSObject()), new FontSet(manager),
					new ResourceScope(null, null), null);
			Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			form.draw(new Canvas(drawn), new Matrix());
			assertArrayEquals(new int[] { R, B, 0 }, new int[] { drawn.getPixel(25, 25), drawn.getPixel(15, 15), drawn.getPixel(5, 5) });

			// scaled: the 20-unit form fills 40 pixels, upright
			Bitmap scaled = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			form.drawScaled(new Canvas(scaled), new RectF(0, 0, 40, 40));
			assertArrayEquals(new int[] { B, R }, new int[] { scaled.getPixel(5, 35), scaled.getPixel(35, 5) });

			// luminosity in the alpha channel: red 0.299, blue 0.114, the white background 1
			int[] grey = form.renderGrayscale(W, new RectF(0, 0, 40, 40), new Matrix(), null, null);
			assertArrayEquals(new int[] { 76, 29, 255 }, new int[] { grey[25 * 40 + 25] >>> 24, grey[15 * 40 + 15] >>> 24, grey[5 * 40 + 5] >>> 24 });
		}
	}

	@Test
	public void imagesAreDrawnOrCrossedOut() throws Exception {
		COSArray indexed = new COSArray();
		indexed.add(COSName.INDEXED);
		indexed.add(COSName.DEVICERGB);
		indexed.add(COSInteger.ONE);
		indexed.add(new COSString(new byte[] { 0, 0, (byte) 255, (byte) 255, (byte) 255, 0 }));
		COSStream bits = image(8, 1, 1, COSName.DEVICEGRAY, (byte) 0xF0);
		COSArray inverted = new COSArray();
		inverted.add(COSInteger.ONE);
		inverted.add(COSInteger.ZERO);
		bits.setItem(COSName.DECODE, inverted);
		// (jai-imageio's writer keeps 8-bit samples over 127 from byte rasters only)
		BufferedImage green = new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR);
		java.awt.Graphics g = green.getGraphics();
		g.setColor(java.awt.Color.GREEN);
		g.fillRect(0, 0, 4, 4);
		COSStream jpx = image(4, 4, 8, COSName.DEVICERGB);
		try (OutputStream out = jpx.createRawOutputStream()) {
			out.write(jpx(green));
		}
		jpx.setItem(COSName.FILTER, COSName.JPX_DECODE);
		COSDictionary xobjects = new COSDictionary();
		xobjects.setItem("Rgb", image(2, 1, 8, COSName.DEVICERGB, (byte) 255, (byte) 0, (byte) 0, (byte) 0, (byte) 255, (byte) 0));
		xobjects.setItem("Bits", bits);
		xobjects.setItem("Idx", image(2, 1, 8, indexed, (byte) 1, (byte) 0));
		xobjects.setItem("Bad", image(20, 20, 3, COSName.DEVICEGRAY, new byte[160]));
		xobjects.setItem("Jpx", jpx);
		COSDictionary resources = new COSDictionary();
		resources.setItem(COSName.XOBJECT, xobjects);
		COSDictionary colorSpaces = new COSDictionary();
		colorSpaces.setItem("CS0", indexed);
		resources.setItem(COSName.COLORSPACE, colorSpaces);

		Bitmap page = page(resources, null, "q 40 0 0 20 0 0 cm /Rgb Do Q q 40 0 0 20 0 25 cm /Bits Do Q"
				+ " q 40 0 0 20 50 0 cm /Idx Do Q q 40 0 0 40 50 25 cm /Bad Do Q q 40 0 0 40 0 50 cm /Jpx Do Q"
				+ " q 40 0 0 10 50 80 cm BI /W 1 /H 1 /BPC 8 /CS /RGB ID \u00ff\u0000\u00ff EI Q"
				// an inline image in a colour space named in the resources
				+ " q 40 0 0 10 50 68 cm BI /W 2 /H 1 /BPC 8 /CS /CS0 ID \u0001\u0000 EI Q");
		// the broken image's cross: its diagonals and, 5 samples in from each side, its frame
		assertArrayEquals(new int[] { R, G, K, W, Color.YELLOW, B, R, R, G, Color.MAGENTA, Color.YELLOW, B },
				probe(page, 10, 10, 30, 10, 5, 35, 35, 35, 60, 10, 80, 10, 70, 45, 81, 44, 20, 70, 70, 85, 60, 73, 80, 73));
	}

	private static COSStream image(int width, int height, int bits, COSBase colorSpace, byte... samples) throws Exception {
		COSStream image = new COSStream();
		image.setItem(COSName.SUBTYPE, COSName.IMAGE);
		image.setInt(COSName.WIDTH, width);
		image.setInt(COSName.HEIGHT, height);
		image.setInt(COSName.BITS_PER_COMPONENT, bits);
		image.setItem(COSName.COLORSPACE, colorSpace);
		try (OutputStream out = image.createOutputStream()) {
			out.write(samples);
		}
		return image;
	}

	private static byte[] jpx(BufferedImage image) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.write(image);
		}
		return bytes.toByteArray();
	}

	private static PDFormXObject form(PDDocument doc, PDRectangle bbox, PDResources resources, String content) throws Exception {
		PDFormXObject form = new PDFormXObject(doc);
		form.setBBox(bbox);
		form.setResources(resources);
		try (OutputStream out = form.getContentStream().createOutputStream()) {
			out.write(content.getBytes(StandardCharsets.ISO_8859_1));
		}
		return form;
	}

	/** The content drawn on a white 100 x 100 page, y upwards. */
	private static Bitmap page(COSDictionary resources, OptionalContentManager layers, String content) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(W);
		canvas.translate(0, 100);
		canvas.scale(1, -1);
		new ContentRenderer(new ResourceScope(null, (PDFDictionary) PDFObject.wrap(resources)), new FontSet(layers), canvas, new Matrix())
				.render(new ContentReader(content.getBytes(StandardCharsets.ISO_8859_1)));
		return bitmap;
	}

	/** The pixels at the page points x1 y1 x2 y2 … */
	private static int[] probe(Bitmap page, float... points) {
		int[] pixels = new int[points.length / 2];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = page.getPixel((int) points[2 * i], (int) (100 - points[2 * i + 1]));
		}
		return pixels;
	}
}
