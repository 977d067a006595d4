package com.solvalio.android.huffman;

import java.util.Vector;

import com.solvalio.android.codec.error.DecodeException;
import com.solvalio.android.bitmap.BitUtil;

/**
 * Lookup table indexed by the next bitWidth bits of the stream. A code of length L fills
 * 2^(bitWidth-L) consecutive slots. When the code plus its magnitude bits fit in 16 bits, the
 * magnitude is folded into the index as well.
 */
public class HuffmanTable {

	static public class HuffmanNode
	{
		byte flags; // 0x01 marks the sentinel, 0x02 a subtracted magnitude, 0x04 a pointer to a child table.
		int value;
		byte codeLength; // Bit width of the Huffman code, or of the accumulated Huffman code + magnitude bits
		byte extraBits; // How many magnitude bits follow the Huffman code
		HuffmanTable child; // Points to a child table
	}
	
	int bitWidth;
	
	HuffmanNode[] nodes;
	
	/**
	 * Constructs the Huffman decoding lookup table
	 */
	public HuffmanTable(TableSpec spec) throws DecodeException 
	{
		int[] codeCounts = new int[256]; // initializes these to 0
		int bitWidth = 0;
		
		// Compute the optimal lookup table bit width, the number of codes at each code length,
		// and the max code length.
		int maxCodeLength = -1;
		for (int i = 0; i < spec.entries.length; i++)
		{
			int codeLength = spec.entries[i].codeLength;
			// Lengths must stay within 0..255 because they index codeCounts.
			if (codeLength < 0 || codeLength >= codeCounts.length)
			{
				throw new DecodeException("invalid code length " + codeLength);
			}
			if (codeLength > maxCodeLength) 
			{
				// clear the counts up to the new max code length
				for (int j = maxCodeLength + 1; j < codeLength + 1; j++)
				{
					codeCounts[j] = 0;
				}
			
				maxCodeLength = codeLength;
			}
			
			codeCounts[codeLength]++;
			
			// Entries whose code plus magnitude exceed 16 bits are indexed by the code alone. This
			// caps bitWidth at 16, so the table never has more than 65536 slots.
			int entryWidth = codeLength + spec.entries[i].extraBits;
			// cap index bit width
			if (entryWidth > 16)
			{
				entryWidth = codeLength;
			}
			
			// Keep track of the longest entry.
			// For really long entries, we aren't going to put too much storage into indexing them.
			if (entryWidth > bitWidth && entryWidth <= 16)
			{
				bitWidth = entryWidth;
			}
		}
		
		// Allocate the nodes
		int numEntries = 1 << bitWidth;
		this.bitWidth = bitWidth;
		nodes = new HuffmanNode[numEntries];
		for (int i = 0; i < numEntries; i++) 
		{
			nodes[i] = new HuffmanNode();
		}

		// Compute and store the codes.
		codeCounts[0] = 0;
		int code = 0;
		for (int codeLength = 1; codeLength <= maxCodeLength; codeLength++)
		{
			int tableLSB = bitWidth - codeLength;
			// Canonical code assignment: the first code of length L is (first code of length L-1 +
			// count at L-1) << 1. For example, one code of length 1 and two of length 2 give 0,
			// then 10 and 11. Length-0 entries get no code because codeCounts[0] is zeroed.
			code = (code + codeCounts[codeLength - 1]) << 1;
			
			int nextCode = code;
			
			// Codes of equal length are assigned consecutively in spec order.
			for (int i = 0; i < spec.entries.length; i++)
			{
				if (spec.entries[i].codeLength == codeLength)
				{
					// Only codes longer than 16 bits can exceed bitWidth here.
					if (tableLSB < 0)
					{
						throw new DecodeException("code length " + codeLength + " exceeds table width " + bitWidth);
					}
					
					// For example, with bitWidth 4, code 10 of length 2 fills slots 8 to 11.
					int startIndex = nextCode++ << tableLSB;
					int endIndex = nextCode << tableLSB;
					
					// The number of magnitude bits that follow this code.
					int extraBits = spec.entries[i].extraBits;
					
					// Over-subscribed code lengths push codes past the table end.
					if (startIndex < 0 || endIndex > numEntries)
					{
						throw new DecodeException("ran off the end of the entries table! (" + endIndex + " >= " + numEntries + ")");
					}
	
					/* Store the entry */
					
					byte flags = 0;
					if (spec.hasSentinel && i == spec.entries.length - 1) 
					{
						flags |= 0x01; // Indicate that this code is the terminator.
					}
					
					// Flags depend on entry position, so read() must list the negative boundary,
					// then the excess boundary, then the optional sentinel, last.
					if (i == spec.entries.length - (spec.hasSentinel ? 3 : 2)) 
					{
						flags |= 0x02; // Indicate the lower range entry, whose magnitude is subtracted.
					}
					
					int totalCodeSize = codeLength + extraBits;
					
					if (totalCodeSize > 16)
					{
						// This code plus its magnitude bits is too long to index, so the magnitude bits
						// are kept to be read separately.
						for (int j = startIndex; j < endIndex; j++)
						{
							nodes[j].value = spec.entries[i].value;
							nodes[j].codeLength = (byte)codeLength;
							nodes[j].extraBits = (byte)extraBits;
							nodes[j].flags = flags;
						}
					}
					else
					{
						for (int j = startIndex; j < endIndex; j++)
						{
							// Takes the extraBits bits right after the code in the index. With
							// bitWidth 6, code length 2 and 3 extra bits, this is (j >> 1) & 7.
							// The lowest bit is then a don't-care.
							long diff = (long) ((j >> (tableLSB - extraBits)) & ((1 << extraBits) - 1));
							
							if ((flags & 0x02) != 0) 
							{
								nodes[j].value = (int) (spec.entries[i].value - diff);
							}
							else 
							{
								nodes[j].value = (int) (spec.entries[i].value + diff);
							}

							// The decoder consumes code and magnitude together, and extraBits 0
							// stops it reading more.
							nodes[j].codeLength = (byte)totalCodeSize;
							nodes[j].extraBits = 0;
							nodes[j].flags = flags;
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Reads a table specification from segment data and
	 * returns the corresponding HuffmanTable.
	 */
	public static HuffmanTable read(InputSource  source, StreamHeader frame, byte[] segData, int pos) throws DecodeException 
	{
		// Flag byte: bit 0 is the sentinel, bits 1-3 are the code length width minus 1, and bits
		// 4-6 are the magnitude width minus 1.
		int start = pos; // The first byte holds the table flags.
		
		boolean isSentinel = (segData[pos] & 0x1) != 0;
		
		// bit widths
		int codeLengthLen   = ((segData[pos] & 0x0E) >> 1) + 1;
		int codeMagnitudeLen = ((segData[pos] & 0x70) >> 4) + 1;
		
		pos++;
		
		int tableMinimum = (int) BitUtil.readUnsignedInt(segData, pos);
		pos += 4;
		
		int tableSize = (int) BitUtil.readUnsignedInt(segData, pos);
		pos += 4;
		
		Vector<CodeEntry> entryVec = new Vector<CodeEntry>();
		
		BitReader r = new BitReader(new ByteArraySource(segData, pos, frame.length - (pos - start)));
		
		// Each entry takes codeLengthLen + codeMagnitudeLen bits of the segment data.
		long maxEntries = ((long) frame.length - (pos - start)) * 8 / (codeLengthLen + codeMagnitudeLen);
		
		int nextBoundary = tableMinimum;
		// Each range covers 2^extraBits values from nextBoundary. Tables starting at 0 with 2
		// extra bits cover 0..3, and the next range starts at 4. At least one range is always
		// read.
		do
		{
			if (entryVec.size() >= maxEntries)
			{
				throw new DecodeException("table entries exceed segment data");
			}
			
			int codeLength = r.readBits(codeLengthLen);
			int extraBits  = r.readBits(codeMagnitudeLen);
			
			int value      = nextBoundary;
			entryVec.add(new CodeEntry(codeLength, extraBits, value));
			nextBoundary += (int) Math.pow(2, extraBits);
		}
		while (nextBoundary < tableSize);
		
		// Read the negative boundary entry.
		int code = r.readBits(codeLengthLen);
		// With 32 magnitude bits the entry is never folded. Flagged 0x02, it decodes to
		// tableMinimum-1 minus the magnitude.
		entryVec.add(new CodeEntry(code, 32, tableMinimum - 1));
		
		// Read the excess boundary entry
		code = r.readBits(codeLengthLen);
		entryVec.add(new CodeEntry(code, 32, tableSize));
		
		// If there is a sentinel, read it.
		if (isSentinel) 
		{
			code = r.readBits(codeLengthLen);
			entryVec.add(new CodeEntry(code, 0, 0));
		}
		
		CodeEntry[] entries = new CodeEntry[entryVec.size()];
		for (int i = 0; i < entries.length; i++) 
		{
			entries[i] = entryVec.get(i);
		}
		
		TableSpec spec = new TableSpec(isSentinel, entries);
		HuffmanTable table = new HuffmanTable(spec);
		
		return table;
	}
	
	/**
	 * Given a bit reader, decodes the next Huffman code from the reader
	 * and returns the corresponding symbol.  Also stores in sentinelResult[0]
	 * whether the decoded value is the sentinel value.
	 * @param r A bit reader from which to obtain the Huffman codes
	 * @param sentinelResult An array of length at least 1.  Will be set to contain true if 
	 * the next code in the input stream represents the terminal sentinel of this Huffman table.
	 * @return the decoded code.
	 */
	public int decodeSymbol(BitReader r, boolean[] sentinelResult)
	{
		HuffmanTable dt = this;
		
		HuffmanNode code = null;
		
		// r.bits holds the next 32 unread bits, left-aligned. r.bitCount counts bits consumed from
		// the current word, and r.nextWord holds the word after it.
		int codeBits = r.bitCount, extraBits = 0;
		long longBits = r.bits;
		do 
		{
			int codeIndex = (int) (longBits >> (32 - dt.bitWidth));
			code = dt.nodes[codeIndex];
			
			int codeLength = code.codeLength;
			codeBits += codeLength;	
			
			// The new window starts at the old nextWord, so only the overflow is shifted. For
			// example, bitCount 30 plus a 5-bit code leaves a shift of 3.
			if (codeBits >= 32) {
				
				codeBits -= 32;
				// only the bits past the word boundary remain to be shifted in
				codeLength = codeBits;
				
				r.position += 4;
				
				long nextWord = r.source.readWordAt(r.position + 4);
				longBits = r.nextWord;
				r.nextWord = nextWord;
			}
			
			// When exactly 32 bits were consumed, the window is already the old nextWord.
			if (codeLength != 0)
			{
				longBits <<= codeLength;
				// Keeps the window at 32 bits inside the long.
				longBits &= 0xFFFFFFFFL;
				longBits |= r.nextWord >> (32 - codeBits);
			}
			
			if ((code.flags & 0x04) != 0)
			{
				// if there is a child, disregard the decoded value and recurse.
				dt = code.child;
			}
			else
			{
				break;
			}
		}
		while (true);
		
		// The resulting code that we are left with will contain the value and the extra code bits.  
		
		int value = code.value;
		
		// Read the magnitude bits
		int magnitudeBits = code.extraBits;
		if (magnitudeBits > 0)
		{
			extraBits = (int) (longBits >> (32 - magnitudeBits));
			
			if ((code.flags & 0x02) != 0)
			{
				value -= extraBits;
			}
			else
			{
				value += extraBits;
			}
			
			codeBits += magnitudeBits;
			
			// A 32-bit magnitude always crosses exactly one word, and codeBits returns to its
			// earlier value.
			if (codeBits >= 32)
			{
				codeBits -= 32;
				magnitudeBits = codeBits;
				
				r.position += 4;
				
				long nextWord = r.source.readWordAt(r.position + 4);
				longBits = r.nextWord;
				r.nextWord = nextWord;
			}
			
			if (magnitudeBits != 0)
			{
				longBits <<= magnitudeBits;
				longBits &= 0xFFFFFFFFL;
				
				longBits |= r.nextWord >> (32 - codeBits);
			}
		}
		
		r.bits = longBits;
		r.bitCount = codeBits;
		
		if (sentinelResult != null)
		{
			sentinelResult[0] = (code.flags & 0x01) != 0;
		}
		
		return value;
		
	}
}
