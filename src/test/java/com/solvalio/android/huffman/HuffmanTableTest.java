/*
 * Checks HuffmanTable on a hand-built five-entry code by decoding a packed bit string into the
 * expected symbols. The same table is then read from raw segment bytes, and a too-short segment
 * and two bad entry lists must be rejected with their messages.
 */
package com.solvalio.android.huffman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.solvalio.android.codec.error.DecodeException;

public class HuffmanTableTest {

	// Codes 0, 10, 110, 1110 and 1111: 0 alone, 1..4 with 2 extra bits, the lower range below 0
	// and the upper range from 5 with 32 bits each, and the out-of-band value.
	private static final String BITS = "0" + "10" + "10" + "110" + "00000000000000000000000000000010"
			+ "1110" + "00000000000011110100001001000000" + "1111";

	private static byte[] pack(String bits) {
		// The first bit goes into the high bit of each byte, and the length rounds up, so a 13-bit
		// string takes 2 bytes.
		byte[] data = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				data[i / 8] |= 0x80 >> (i % 8);
		return data;
	}

	private static String decode(HuffmanTable table, String bits) {
		byte[] data = pack(bits);
		BitReader reader = new BitReader(new ByteArraySource(data, 0, data.length));
		boolean[] oob = new boolean[1];
		StringBuilder s = new StringBuilder();
		// Five symbols are read in a row from one reader, so each starts where the previous code
		// and its extra bits ended; when the out flag is set, the value is printed as OOB.
		for (int i = 0; i < 5; i++) {
			int value = table.decodeSymbol(reader, oob);
			s.append(oob[0] ? "OOB" : String.valueOf(value)).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void decodesHandEncodedRangesLowerRangeAndOutOfBand() throws DecodeException {
		HuffmanTable table = new HuffmanTable(new TableSpec(true, new CodeEntry[] {
				new CodeEntry(1, 0, 0), new CodeEntry(2, 2, 1), new CodeEntry(3, 32, -1),
				new CodeEntry(4, 32, 5), new CodeEntry(4, 0, 0) }));
		// Traced from BITS: 0 gives 0; 10 then 10 gives 1 + 2 = 3; 110 then 32 bits of 2 gives -1
		// - 2 = -3; 1110 then 32 bits of 1000000 gives 5 + 1000000 = 1000005; 1111 is the
		// out-of-band code.
		assertEquals("0 3 -3 1000005 OOB", decode(table, BITS));
	}

	@Test
	public void readsATableSegmentAndRejectsBadTables() throws DecodeException {
		// Flags: OOB, 3-bit prefix lengths, 2-bit range lengths; low 0, high 5; then the lines
		// (1,0) (2,2), the lower, upper and OOB prefix lengths 3, 4, 4.
		byte[] segment = { 0x15, 0, 0, 0, 0, 0, 0, 0, 5, 0x22, (byte) 0x9C, (byte) 0x80 };
		StreamHeader header = new StreamHeader();
		header.length = segment.length;
		assertEquals("0 3 -3 1000005 OOB", decode(HuffmanTable.read(new InputSource(), header, segment, 0), BITS));

		// Nine bytes are fewer than the entries the flags announce, so the read must fail with the
		// first message.
		header.length = 9;
		String[] messages = new String[3];
		try {
			HuffmanTable.read(null, header, segment, 0);
			fail();
		} catch (DecodeException e) {
			messages[0] = e.getMessage();
		}
		CodeEntry[][] bad = { { new CodeEntry(1, 0, 0), new CodeEntry(1, 0, 1), new CodeEntry(1, 0, 2) },
				{ new CodeEntry(17, 0, 0), new CodeEntry(1, 0, 1) } };
		for (int i = 0; i < bad.length; i++) {
			try {
				new HuffmanTable(new TableSpec(false, bad[i]));
				fail();
			} catch (DecodeException e) {
				messages[i + 1] = e.getMessage();
			}
		}
		// The messages in order: the short segment, three 1-bit codes, and a 17-bit code in a
		// table of width 1.
		assertArrayEquals(new String[] { "table entries exceed segment data",
				"ran off the end of the entries table! (3 >= 2)", "code length 17 exceeds table width 1" }, messages);
	}
}
