/*
 * Static helpers for reading big-endian unsigned values from byte arrays, converting between int
 * and boolean, and testing two byte ranges for equality.
 */
package com.solvalio.android.bitmap;

public class BitUtil {
   /**
    * The first byte is widened to long before the 24-bit shift so results of 0x80000000 and above
    * stay positive.
    */
   public static long readUnsignedInt(byte[] src, int offset) {
      return ((long) (src[offset] & 0xFF) << 24) + ((src[offset + 1] & 0xFF) << 16)
            + ((src[offset + 2] & 0xFF) << 8) + (src[offset + 3] & 0xFF);
   }

   public static int readUnsignedShort(byte[] src, int offset) {
      return (((src[offset] & 0xff) << 8) + (src[offset + 1] & 0xff));
   }

   public static boolean toBoolean(int value) {
      return (value != 0) ? true : false;
   }

   public static int toInt(boolean value) {
      return (value != false) ? 1 : 0;
   }

   /**
    * Returns 0 when the ranges match, including when length is 0, and -1 at the first difference;
    * it does not order them.
    */
   public static int compareRegion(byte[] src1, int src1Offset, byte[] src2,
         int src2Offset, int length) {
      for (int i = 0; i < length; i++)
         if (src1[src1Offset + i] != src2[src2Offset + i])
            return -1;

      return 0;
   }
}
