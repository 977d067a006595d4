package com.melvivik.ed.ltg.oauth.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;

public class OAuthUtil {

    private static final SecureRandom random = new SecureRandom();

    /**
     * A random value, unique per request: 128 random bits as hex.
     */
    public static String generateNonce() {
        return new BigInteger(128, random).toString(16);
    }

    /**
     * Maps an OAuth signature method to the Java Mac algorithm name, e.g. HMAC-SHA1 to HmacSHA1.
     */
    public static String mapToJava(String oauthSignatureMethod) {
        if (oauthSignatureMethod != null && oauthSignatureMethod.toUpperCase().startsWith("HMAC-")) {
            return "Hmac" + oauthSignatureMethod.substring(5).replace("-", "").toUpperCase();
        }
        return oauthSignatureMethod;
    }

    /**
     * RFC 3986 percent-encoding of UTF-8 text; null gives "".
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
