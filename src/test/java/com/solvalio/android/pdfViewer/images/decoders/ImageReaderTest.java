/*
 * Checks that image readers turn sample rows of each bit depth and channel count into pixels. A
 * test stream is built from hex and read through the grey factory or the colour reader. Its
 * samples are painted one rectangle each into a bitmap 3 pixels wide, whose pixels are then
 * compared. Rows pass through a palette mapper at 1, 2 and 4 bits, through a scale-down filter at
 * 16 bits, and go straight to the colour model at 8 bits.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.OutputStream;
import java.util.HexFormat;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfViewer.colorspace.ColorModel;
import com.solvalio.android.pdfViewer.images.PaletteMapper;
import com.solvalio.android.pdfViewer.images.ScaleDownFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageReaderTest {
	private static final int W = Color.WHITE, K = Color.BLACK, R = Color.RED, G = Color.GREEN, B = Color.BLUE, Y = Color.YELLOW;
	private static final int L = 0xff555555, D = 0xffaaaaaa;

	@Test
	public void rowsOfEachBitDepthAndChannelCountArePaintedThroughPaletteOrScaleDown() throws Exception {
		// 3x2 images, each row starting on a new byte
		int[] grey = { W, K, D, L, D, W };
		// One-bit samples can only come out black or white, so this case has its own expected
		// pixels through the inverted palette.
		assertArrayEquals(new int[] { K, W, K, W, K, K }, paint(grey(1, 2, "A0 60"), PaletteMapper.ONE_BIT_INVERTED, null));
		assertArrayEquals(grey, paint(grey(2, 2, "C8 6C"), PaletteMapper.TWO_BIT_SCALE, null));
		assertArrayEquals(grey, paint(grey(4, 2, "F0A0 5AF0"), PaletteMapper.FOUR_BIT_SCALE, null));
		// At 8 bits no palette is given, so the colour model maps each sample directly.
		assertArrayEquals(grey, paint(grey(8, 2, "FF00AA 55AAFF"), null, null));
		assertArrayEquals(grey, paint(grey(16, 2, "FFFF00FFAA00 5512AA80FF34"), null, null));

		int[] colours = { R, G, B, W, K, Y };
		// The same six colours come from three-channel samples at each depth; createReader is told
		// the channel count.
		assertArrayEquals(colours, paint(ImageReaderBase.createReader(image(1, 2, "8880 E300"), 3), PaletteMapper.ONE_BIT_SCALE, null));
		assertArrayEquals(colours, paint(ImageReaderBase.createReader(image(2, 2, "C0C0C0 FC0F00"), 3), PaletteMapper.TWO_BIT_SCALE, null));
		assertArrayEquals(colours, paint(ImageReaderBase.createReader(image(4, 2, "F000F000F0 FFF000FF00"), 3), PaletteMapper.FOUR_BIT_SCALE, null));
		assertArrayEquals(colours, paint(ImageReaderBase.createReader(image(8, 2, "FF000000FF000000FF FFFFFF000000FFFF00"), 3), null, null));
		// CMYK
		assertArrayEquals(colours, paint(ImageReaderBase.createReader(image(16, 2,
				"00FFFFFFFF800000 FF8000FFFFFF0000 FFFFFFFF007F0000 0000000000000000 000000000000FFFF 00000000FFFF0000"), 4), null, null));
	}

	@Test
	public void aClipSkipsTheRowsAboveAndDecodesFromItsFirstSample() throws Exception {
		// the clip (2,2)-(3,3) is widened by one sample: rows 1-2 are read from sample 1
		Rect clip = new Rect(2, 2, 3, 3);
		// Pixels outside the clip are never drawn and stay 0, fully transparent, so only the last
		// pixel, at (2, 2), holds a colour.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, B }, paint(ImageReaderBase.createReader(image(1, 3, "FFFF 0000 CC80"), 3), PaletteMapper.ONE_BIT_SCALE, clip));
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 0, L }, paint(grey(4, 3, "FFFF FFFF 0050"), PaletteMapper.FOUR_BIT_SCALE, clip));
	}

	@Test
	public void anUnknownBitDepthIsRefused() throws Exception {
		// Three bits per sample is refused by the grey factory and 12 by the colour reader, each
		// with a PDFException.
		assertThrows(PDFException.class, () -> ReaderFactoryBase.createReader(image(3, 1, "00")));
		assertThrows(PDFException.class, () -> ImageReaderBase.createReader(image(12, 1, "0000"), 3));
	}

	private static ImageReader grey(int bits, int height, String hex) throws Exception {
		return ReaderFactoryBase.createReader(image(bits, height, hex));
	}

	/**
	 * Every test image is 3 samples wide; the spaces in the hex only mark rows and are removed
	 * before parsing.
	 */
	private static PDFStream image(int bits, int height, String hex) throws Exception {
		COSStream stream = new COSStream();
		stream.setInt(COSName.WIDTH, 3);
		stream.setInt(COSName.HEIGHT, height);
		stream.setInt(COSName.BITS_PER_COMPONENT, bits);
		try (OutputStream out = stream.createOutputStream()) {
			out.write(HexFormat.of().parseHex(hex.replace(" ", "")));
		}
		return (PDFStream) PDFObject.wrap(stream);
	}

	/** Paints the image's samples as pixels, each row's samples through a palette, or scaled down from 16 bits. */
	private static int[] paint(ImageReader reader, int[] palette, Rect clip) {
		// The width matches the images' fixed width of 3, one pixel per sample.
		Bitmap bitmap = Bitmap.createBitmap(3, reader.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (clip != null) {
			canvas.clipRect(clip);
		}
		// The colour model is built for the reader's channel count, so it can combine the channel
		// rows for each sample.
		ColorModel model = new ColorModel(reader.channels);
		RowRenderer renderer = new RowRenderer() {
			public ColorModel getColorModel() {
				return model;
			}

			public void drawRows(int y, int[][] rows, Canvas c, Paint paint, ColorModel cs) {
				// rows[0] gives the number of samples in the row; each sample becomes a 1 × 1
				// rectangle at (x, y).
				for (int x = 0; x < rows[0].length; x++) {
					paint.setColor(cs.getColor(rows, x));
					c.drawRect(x, y, x + 1, y + 1, paint);
				}
			}
		};
		// 16 bits is tested first, so a palette passed with 16-bit data is ignored.
		if (reader.getBitsPerComponent() == 16) {
			renderer = new ScaleDownFilter(renderer);
		} else if (palette != null) {
			renderer = new PaletteMapper(palette, renderer);
		}
		reader.drawTo(renderer, canvas, new Paint());
		int[] pixels = new int[3 * reader.getHeight()];
		// Stride 3 reads the bitmap back, row by row, into the array the tests compare.
		bitmap.getPixels(pixels, 0, 3, 0, 0, 3, reader.getHeight());
		return pixels;
	}
}
