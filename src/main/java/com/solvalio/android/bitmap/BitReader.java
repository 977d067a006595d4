package com.solvalio.android.bitmap;

/**
 * Reads bits MSB first from a byte array, starting at a bit position.
 */
public class BitReader {
   private byte[] data;
   private int pos;

   public BitReader(byte[] data, int bitOffset) {
      this.data = data;
      this.pos = bitOffset;
   }

   public void seek(int bitPos) {
      pos = bitPos;
   }

   /**
    * The next n bits (at most 8), right-aligned.
    */
   public byte readBits(int n) {
      int v = 0;
      for (int i = 0; i < n; i++, pos++) {
         v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
      }
      return (byte) v;
   }

   /**
    * The next 8 bits: BitImage combines them as one whole destination byte.
    */
   public byte readBit() {
      return readBits(8);
   }
}
