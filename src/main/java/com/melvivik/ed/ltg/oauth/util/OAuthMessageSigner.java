/*
 * Computes a signature by building a base string from the HTTP method, base URL and sorted
 * parameters, running a MAC over it with a key made from the secret plus '&', and returning the
 * Base64 text of the MAC bytes.
 */
package com.melvivik.ed.ltg.oauth.util;

import java.net.URLEncoder;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OAuthMessageSigner {
	
	private static final Log logger = LogFactory.getLog(OAuthMessageSigner.class);
	
	public String sign(String secret, String signatureMethod, String httpMethod, 
			String baseUrl, SortedMap<String, String> allParameters) throws Exception {
		String keyForString = secret.concat("&");
	    // signatureMethod must be a JCA Mac algorithm name, since Mac.getInstance takes it from
	    // the key; getBytes uses the platform default charset.
	    SecretKeySpec key = new SecretKeySpec(keyForString.getBytes(), signatureMethod);
	    Mac mac = Mac.getInstance(key.getAlgorithm());
	    mac.init(key);

	    StringBuilder sb = new StringBuilder(OAuthUtil.percentEncode(httpMethod));
	    sb.append("&").append(OAuthUtil.percentEncode(baseUrl)).append("&");
	    int i = 0;
	    for(String parmName : allParameters.keySet()) {
	    	i++;
	    	// Names and values are percent-encoded twice and joined by URL-encoded '=' and '&', so
	    	// the whole list forms one encoded component; the counter i omits the separator after
	    	// the last entry.
	    	sb.append(OAuthUtil.percentEncode(OAuthUtil.percentEncode(parmName)));
	    	sb.append(URLEncoder.encode("=", "UTF-8"));
	    	sb.append(OAuthUtil.percentEncode(OAuthUtil.percentEncode(allParameters.get(parmName))));
	        if (i < allParameters.size()) { 
	        	sb.append(URLEncoder.encode("&", "UTF-8"));
	        }
	    }

	    if (logger.isDebugEnabled()) {
	    	logger.debug("SignatureBase String: [" + sb.toString() + "]");
	    }	    
	    byte[] rawBytes = mac.doFinal(sb.toString().getBytes());
	    byte[] encodedBytes = Base64.encodeBase64(rawBytes);
	    return new String(encodedBytes);
	}
}
