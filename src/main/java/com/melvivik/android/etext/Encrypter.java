package com.melvivik.android.etext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides a simple interface to applying one-way encryption to a string.
 */
public class Encrypter {

    /**
     * This is null for instances built with the no-argument constructor.
     */
    private MessageDigest converter;
    
    /**
     * Creates an Encrypter instance which will use the given algorithm when encrypting input.
     * @param algorithm the encryption algorithm to use.
     * @throws NoSuchAlgorithmException if the algorithm is not supported.
     */
    public Encrypter(String algorithm) throws NoSuchAlgorithmException {
        converter = MessageDigest.getInstance(algorithm);
    }
    
    /**
     * Create an Encrypter instance which can't actually encrypt.
     */
    public Encrypter(){
        converter = null;
    }

    /**
     * Encrypts the given input.
     * @param input the input to encrypt.
     * @return a byte array containing the encrypted text.
     */
    public byte[] encrypt(String input) {
        // Without an algorithm the result is empty, so the hex form is "".
        if (converter == null) {
            return new byte[0];
        }
        try {
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on it. digest() resets the converter for the next call.
            converter.update(input.getBytes());
            return converter.digest();
        } catch (Exception e) {
            return null;
        }
    }

    private static char[] hexChars = "0123456789abcdef".toCharArray();

    /**
     * Encrypt a string and return the results as a hex string.
     */
    public String encryptToHexString(String input) {
        byte[] encrypted = encrypt(input);

        StringBuilder hexBuilder = new StringBuilder(encrypted.length * 2);

        for (byte b : encrypted) {
            // Masking with 0xF0 drops Java's sign extension, keeping the index in 0..15. Byte 0xA7
            // becomes "a7".
            hexBuilder.append(hexChars[(b & 0xF0) >>> 4]);
            hexBuilder.append(hexChars[b & 0x0F]);
        }

        return hexBuilder.toString();
    }
}
