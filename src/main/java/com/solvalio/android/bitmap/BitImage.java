/*
 * Holds a one-bit-per-pixel bitmap packed row by row, leftmost pixel in each byte's high bit, with
 * each row padded to whole bytes. drawImage clips a source image against this one and then merges
 * it using one of five bitwise draw modes, taking a byte-aligned path when source and destination
 * share the same bit offset within a byte and a BitReader-based path otherwise. Each mode is a
 * BitOperator that can combine a full byte, a leading or trailing partial byte, or a run of bits
 * inside one byte. Pixels can also be read and set singly, rows copied and the buffer filled.
 */
package com.solvalio.android.bitmap;

import java.util.Arrays;

public class BitImage {
   /**
    * Merges source bits into a destination byte: combine uses all 8 bits, combineMasked only the
    * high __usedBits, combineTail only the low bits given by its count, and combineBits a run of
    * __bitLength bits starting __destOffset bits below the high end.
    */
   private interface BitOperator {
      public abstract byte combine(byte __dst, byte __src);

      public abstract byte combineMasked(byte __dst, byte __src,
            int __usedBits);

      public abstract byte combineBits(byte __dst, byte dataByte,
            int __destOffset, int __bitLength);

      public abstract byte combineTail(byte __dst, byte dataByte,
            int __bitLength);
   }

   // bitmasks for aligned bit-aligned insertion of bitmap data
   private final static byte lowMasks[] = { 0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F,
         (byte) 0x7F, (byte) 0xFF };

   /**
    * highMasks[n] has the top n bits set and lowMasks[n] the bottom n, for n from 0 to 8.
    */
   private final static byte highMasks[] = { 0, (byte) 0x80, (byte) 0xC0,
         (byte) 0xE0, (byte) 0xF0, (byte) 0xF8, (byte) 0xFC, (byte) 0xFE,
         (byte) 0xFF };

   private final static BitOperator orOperator = new BitOperator() {
      public byte combine(byte __dst, byte __src) {
         return (byte) (__dst | __src);
      }

      public byte combineMasked(byte __dst, byte __src, int __usedBits) {
         return (byte) (__dst | (__src & highMasks[__usedBits]));
      }

      public byte combineBits(byte __dst, byte dataByte,
            int __bitOffset, int __bitLength) {
         // Example: offset 2, length 3 gives 0x7 << (8 - 3 - 2) = 0x38, selecting the third to
         // fifth pixels of the byte.
         byte mask = (byte) (lowMasks[__bitLength] << (8 - __bitLength - __bitOffset));
         return (byte) (__dst | (dataByte & mask));
      }

      public byte combineTail(byte __dst, byte dataByte, int __pixels) {
         return (byte) (__dst | (dataByte & lowMasks[__pixels]));
      }
   };

   private final static BitOperator andOperator = new BitOperator() {
      public byte combine(byte __dst, byte __src) {
         return (byte) (__dst & __src);
      }

      public byte combineMasked(byte __dst, byte __src, int __usedBits) {
         // Source bits outside the mask are forced to 1, so AND leaves those destination bits
         // unchanged.
         return (byte) (__dst & (__src | (byte) (~highMasks[__usedBits])));
      }

      public byte combineBits(byte __dst, byte dataByte,
            int __bitOffset, int __bitLength) {
         byte mask = (byte) (lowMasks[__bitLength] << (8 - __bitLength - __bitOffset));

         return (byte) (__dst & ((dataByte & mask) | (byte) (~mask)));
      }

      public byte combineTail(byte __dst, byte dataByte, int __bitLength) {
         return (byte) (__dst & ((dataByte) | (byte) (~lowMasks[__bitLength])));
      }
   };

   private final static BitOperator xorOperator = new BitOperator() {
      public byte combine(byte __dst, byte __src) {
         return (byte) (__dst ^ __src);
      }

      public byte combineMasked(byte __dst, byte __src, int __usedBits) {
         return (byte) (__dst ^ (__src & highMasks[__usedBits]));
      }

      public byte combineBits(byte __dst, byte dataByte,
            int __bitOffset, int __bitLength) {
         byte mask = (byte) (lowMasks[__bitLength] << (8 - __bitLength - __bitOffset));

         return (byte) (__dst ^ (dataByte & mask));
      }

      public byte combineTail(byte __dst, byte dataByte, int __pixels) {
         return (byte) (__dst ^ (dataByte & lowMasks[__pixels]));
      }
   };

   private final static BitOperator xnorOperator = new BitOperator() {
      public byte combine(byte __dst, byte __src) {
         // XNOR flips each destination bit whose source bit is 0.
         return (byte) (__dst ^ (~__src));
      }

      public byte combineMasked(byte __dst, byte __src, int __usedBits) {
         return (byte) (__dst ^ ((~__src) & highMasks[__usedBits]));
      }

      public byte combineBits(byte __dst, byte dataByte,
            int __bitOffset, int __bitLength) {
         byte mask = (byte) (lowMasks[__bitLength] << (8 - __bitLength - __bitOffset));

         return (byte) (__dst ^ ((~dataByte) & mask));
      }

      public byte combineTail(byte __dst, byte dataByte, int __pixels) {
         return (byte) (__dst ^ ((~dataByte) & lowMasks[__pixels]));
      }
   };

   private final static BitOperator copyOperator = new BitOperator() {
      public byte combine(byte __dst, byte __src) {
         return __src;
      }

      public byte combineMasked(byte __dst, byte __src, int __usedBits) {
         byte mask = highMasks[__usedBits];
         // Copy replaces only the masked bits and keeps the rest of the destination byte.
         return (byte) ((__dst & ~mask) | (__src & mask));
      }

      public byte combineBits(byte __dst, byte dataByte,
            int __bitOffset, int __bitLength) {
         byte mask = (byte) (lowMasks[__bitLength] << (8 - __bitLength - __bitOffset));
         return (byte) ((__dst & ~mask) | (dataByte & mask));
      }

      public byte combineTail(byte __dst, byte dataByte, int __pixels) {
         byte mask = lowMasks[__pixels];

         return (byte) ((__dst & ~mask) | (dataByte & mask));
      }
   };

   /**
    * Public fields; data must hold bytesPerRow * height bytes, which setSize keeps in step.
    */
   public int width;
   public int height;
   public byte data[];
   public int bytesPerRow;
   private boolean extraBuffer = false;

   public BitImage(int __width, int __height) {
      setSize(__width, __height);
   }

   // draw modes: 0 = OR, 1 = AND, 2 = XOR, 3 = XNOR, 4 = copy
   private BitOperator operatorFor(int drawMode) {
      switch (drawMode) {
         case 1:
            return andOperator;
         case 0:
            return orOperator;
         case 2:
            return xorOperator;
         case 3:
            return xnorOperator;
         case 4:
            return copyOperator;
         // Any other mode yields null.
         default:
            return null;
      }

   }

   /**
    * Used when source and destination start at the same bit within a byte, so bytes combine
    * without shifting. Each row is a leading partial byte with the low 8 - startBits bits, whole
    * bytes, then a trailing partial byte with the high endX bits.
    */
   private void blitAligned(BitImage __srcImage, int __srcX, int __srcY,
         int __width, int __height, int __dstX, int __dstY, int drawMode) {
      int startBits = __srcX % 8;
      int endBits = (__srcX + __width) % 8;
      int endX = endBits;
      int fullX = __width - endX;
      int srcIdx;
      int dstIdx;

      BitOperator op = operatorFor(drawMode);

      for (int i = 0; i < __height; i++) {
         srcIdx = (__srcY + i) * __srcImage.bytesPerRow + (__srcX / 8);
         dstIdx = (__dstY + i) * bytesPerRow + (__dstX / 8);

         // bits of first word
         if (startBits != 0) {
            data[dstIdx] = op.combineTail(data[dstIdx],
                  __srcImage.data[srcIdx], 8 - startBits);
            srcIdx++;
            dstIdx++;
         }

         // full middle words
         for (int j = (8 - startBits) % 8; j < fullX; j += 8) {
            data[dstIdx] = op.combine(data[dstIdx],
                  __srcImage.data[srcIdx]);
            srcIdx++;
            dstIdx++;
         }

         // bits of last word
         if (endX != 0) {
            if (srcIdx >= __srcImage.data.length) {
               System.out.println("Problem");
            }
            data[dstIdx] = op.combineMasked(data[dstIdx],
                  __srcImage.data[srcIdx], endX);
         }

      }

   }

   /**
    * Used when bit offsets differ; the reader is seeked to an absolute bit index, row *
    * bytesPerRow * 8 + srcX, and bits are read out to fill each destination byte.
    */
   private void blitShifted(BitImage srcImage, int srcX, int srcY, int width,
         int height, int dstX, int dstY, int drawMode) {

      BitOperator op = operatorFor(drawMode);
      BitReader reader = new BitReader(srcImage.data, srcX);

      // The whole run fits in one destination byte: e.g. dstX = 10, width = 3 gives 6 > 3, so
      // bitsNotUsed = 8 - 3 - 2 = 3 and the 3 bits read are shifted left 3 to sit at offset 2.
      if ((8 - dstX % 8) > width) {
         int dstIdx = bytesPerRow * dstY + dstX / 8;
         int bitsNotUsed = 8 - width - dstX % 8;

         for (int i = 0; i < height; i++) {
            reader.seek(((srcY + i) * srcImage.bytesPerRow * 8 + srcX));

            byte dataByte = (byte) (reader.readBits(width) << bitsNotUsed);
            data[dstIdx] = op.combineBits(data[dstIdx], dataByte, dstX % 8,
                  width);

            dstIdx += bytesPerRow;
         }

         return;
      }

      // startOffset counts bits up to the next byte boundary and is 8 when dstX is already
      // aligned, in which case no leading partial byte is written.
      int startOffset = (8 - dstX % 8);
      int midOffset = dstX / 8;
      int startDstByte;
      int startSrcByte;
      boolean combineStartByte;

      int endOffset = (dstX + width) / 8;
      int endBitLength = (dstX + width) % 8;

      // for each row of the src image
      for (int i = 0; i < height; i++) {
         startDstByte = (dstY + i) * bytesPerRow + midOffset;
         // startSrcByte holds the destination index of the byte with the row's last, partial
         // pixels. Example: dstX = 5, width = 20 gives startOffset 3, endOffset 3, endBitLength 1:
         // 3 bits into byte 0, full bytes 1 and 2, 1 bit into byte 3.
         startSrcByte = (dstY + i) * bytesPerRow + endOffset;

         reader.seek(((srcY + i) * srcImage.bytesPerRow * 8 + srcX));

         if (startOffset != 8) {
            // The bits read land in the low end, matching the low mask combineTail applies.
            data[startDstByte] = op.combineTail(data[startDstByte],
                  reader.readBits(startOffset), startOffset);
            combineStartByte = true;
         } else {
            combineStartByte = false;
         }

         // full bytes between the partial start byte and the end byte
         int dstIdx = startDstByte;
         if (combineStartByte == true) {
            dstIdx++;
         }
         for (; dstIdx < startSrcByte; dstIdx++) {
            data[dstIdx] = op.combine(data[dstIdx], reader.readBits(8));
         }

         if (endBitLength != 0) {
            // The shift, by 8 - endBitLength since minus binds tighter than <<, moves the bits up
            // to the high end that combineMasked keeps.
            data[startSrcByte] = op.combineMasked(
                  data[startSrcByte],
                  (byte) (reader.readBits(endBitLength) << 8 - endBitLength),
                  endBitLength);
         }
      }
   }

   /**
    * Out-of-range coordinates read as 0. Bit 7 is the leftmost pixel: x = 10 reads byte 1 shifted
    * right by 7 - 2 = 5.
    */
   public int getPixel(int __x, int __y) {
      if ((__x >= 0) && (__x < width) && (__y >= 0) && (__y < height)) {
         int byteIndex = __y * bytesPerRow + (__x / 8);
         return (data[byteIndex] >> (7 - (__x & 0x07))) & 0x01;
      } else
         return 0;
   }

   /**
    * Clips against the top and left edges by moving the source origin, e.g. dstX = -3 with width
    * 20 gives srcX 3, width 17, dstX 0, then against the right and bottom edges by shrinking the
    * size.
    */
   public void drawImage(BitImage srcImage, int dstX, int dstY, int drawMode) {
      int width = srcImage.getWidth(), height = srcImage.getHeight();
      int srcX = 0, srcY = 0;

      if (dstX < 0) {
         width -= 0 - dstX;
         srcX += 0 - dstX;
         dstX = 0;
      }

      if (dstY < 0) {
         height -= 0 - dstY;
         srcY += 0 - dstY;
         dstY = 0;
      }

      if (dstX + width >= this.width) {
         width = this.width - dstX;
      }
      if (dstY + height >= this.height) {
         height = this.height - dstY;
      }

      // Equal bit offsets within a byte allow the byte-aligned path.
      if (srcX % 8 == dstX % 8) {
         blitAligned(srcImage, srcX, srcY, width, height, dstX, dstY, drawMode);
      }

      else {
         blitShifted(srcImage, srcX, srcY, width, height, dstX, dstY, drawMode);
      }
   }

   /**
    * Both images get their own buffer, so later changes to one leave the other unchanged.
    */
   public BitImage copy() {
      BitImage bi = new BitImage(width, height);
      System.arraycopy(data, 0, bi.data, 0, data.length);
      return bi;
   }

   /**
    * Reallocates a zeroed buffer, discarding existing pixels; bytesPerRow rounds up, e.g. width 10
    * gives 2.
    */
   public void setSize(int __width, int __height) {
      this.width = __width;
      this.height = __height;
      this.bytesPerRow = (int) Math.ceil(width / 8f);
      data = new byte[bytesPerRow * height];

      if (extraBuffer) {
         byte[] last = new byte[bytesPerRow * height];
      }
   }

   public void setPixel(int x, int y, boolean value) {
      if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
         int byteIndex = y * bytesPerRow + (x / 8);

         int shift = 7 - (x & 7);
         int valueBit = ((value == true) ? 1 : 0) << shift;
         // clearMask has every bit but the target set, e.g. x = 2 gives shift 5 and mask 0xDF.
         int clearMask = (1 << shift) ^ 0xFF;

         data[byteIndex] = (byte) (((data[byteIndex] & (clearMask)) | valueBit));
      }
   }

   public void fill(boolean pixelValue) {
      int filler;

      if (pixelValue == true) {
         filler = 0xFF;
      } else {
         filler = 0x00;
      }

      // fill with filler value
      Arrays.fill(data, (byte) filler);
   }

   /**
    * Copies a whole row, padding bits included; only negative indices are rejected, and
    * System.arraycopy throws IndexOutOfBoundsException for a row past the end.
    */
   public void copyRow(int srcRowIdx, int destRowIdx) {
      if ((srcRowIdx >= 0) && (destRowIdx >= 0)) {
         System.arraycopy(data, srcRowIdx * bytesPerRow, data, destRowIdx
               * bytesPerRow, bytesPerRow);
      }
   }

   public int getBytesPerRow() {
      return bytesPerRow;
   }

   /**
    * Returns the backing array itself, so writes through it change the image.
    */
   public byte[] getData() {
      return data;
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }
}
