/*
 * Tests BitImage, whose pixels read back as 0 or 1. image() builds an image from strings of 0 and
 * 1 and row() reads a row back the same way, so every assert compares text. Blits are checked in
 * five modes at an unaligned offset, with clipping at each edge, followed by row copying, filling
 * and single-pixel access.
 */
package com.solvalio.android.bitmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitImageTest {

	private static BitImage image(int width, String... rows) {
		BitImage image = new BitImage(width, rows.length);
		// A row string shorter than the width leaves the rest of that row unset, as with the empty
		// first row in the first test.
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				image.setPixel(x, y, rows[y].charAt(x) == '1');
		return image;
	}

	private static String row(BitImage image, int y) {
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < image.getWidth(); x++)
			s.append(image.getPixel(x, y));
		return s.toString();
	}

	@Test
	public void drawImageCombinesEachModeAtAnUnalignedOffsetClippedRightAndBottom() {
		String[] expected = { // OR, AND, XOR, XNOR, copy
				"1111111" + "01110111011101110",
				"1111111" + "00010001000100010",
				"1111111" + "01100110011001100",
				"1111111" + "10011001100110011",
				"1111111" + "01010101010101010" };
		BitImage src = image(20, "01010101010101010111", "11111111111111111111");
		for (int mode = 0; mode < 5; mode++) {
			// Past column 7, row 1 reads 0011 repeated; against the source's 0101 this gives OR
			// 0111, AND 0001, XOR 0110 and XNOR 1001. Only 17 of the 20 source columns fit in 24 -
			// 7, and the source's second row falls below the image.
			BitImage dst = image(24, "", "111111100110011001100110");
			dst.drawImage(src, 7, 1, mode);
			assertEquals("000000000000000000000000", row(dst, 0));
			assertEquals("mode " + mode, expected[mode], row(dst, 1));
		}
	}

	@Test
	public void leftClipAlignedAndSingleByteBlitsAndPixelOperations() {
		BitImage src = image(20, "00011100001111000011", "10000000000000000001");
		BitImage dst = new BitImage(20, 3);
		dst.drawImage(src, -3, 1, 4);
		// At x = -3 the first 3 source columns are cut off, so the row starts at source column 3
		// and the last 3 destination columns stay 0.
		assertEquals("11100001111000011000", row(dst, 1));
		assertEquals("00000000000000001000", row(dst, 2));
		// At x = 8 the blit is byte-aligned; 12 source columns fit and are ORed onto the empty row
		// 0.
		dst.drawImage(src, 8, 0, 0);
		assertEquals("00000000000111000011", row(dst, 0));
		dst.drawImage(image(3, "101"), 2, 2, 2);
		assertEquals("00101000000000001000", row(dst, 2));

		dst.copyRow(0, 2);
		assertEquals(row(dst, 0), row(dst, 2));
		dst.fill(true);
		dst.setPixel(9, 1, false);
		assertEquals("11111111101111111111", row(dst, 1));
		// Reads outside the image give 0 rather than failing.
		assertEquals(0, dst.getPixel(20, 0));
		assertEquals(0, dst.getPixel(-1, 0));
		assertEquals(row(dst, 1), row(dst.copy(), 1));
	}
}
