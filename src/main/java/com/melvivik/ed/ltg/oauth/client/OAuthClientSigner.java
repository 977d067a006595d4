/*
 * Builds OAuth 1.0 request parameters and a signed URL. addOauthToParameters copies the caller's
 * parameters into a key-sorted map, adds the protocol fields, signs that map with
 * OAuthMessageSigner and stores the result as oauth_signature. makeUrl calls it and appends every
 * entry, in key order, to the base URL as a query string.
 */
package com.melvivik.ed.ltg.oauth.client;

import com.melvivik.ed.ltg.oauth.util.OAuthMessageSigner;
import com.melvivik.ed.ltg.oauth.util.OAuthUtil;

import java.net.URLEncoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class OAuthClientSigner {
	
	public static Map<String, String> addOauthToParameters(String secret, String signatureMethod, 
			String httpMethod, String baseUrl, Map<String, String> parameters, String userToken, String consumerKey) throws Exception {
		SortedMap<String, String> allParameters;
		if (parameters != null) {
			// Copying into a TreeMap leaves the caller's map untouched and sorts the keys, the
			// order the signature base string is built in.
			allParameters = new TreeMap<String, String>(parameters);
		} else {
			allParameters = new TreeMap<String, String>();
		}
		allParameters.put("oauth_consumer_key", consumerKey);
		allParameters.put("oauth_token", userToken);
		allParameters.put("oauth_signature_method", signatureMethod);
		// Timestamp is in whole seconds, e.g. 12345 ms becomes 12.
		allParameters.put("oauth_timestamp", String.valueOf(System.currentTimeMillis()/1000));
		allParameters.put("oauth_nonce", OAuthUtil.generateNonce());
		allParameters.put("oauth_version", "1.0");

		OAuthMessageSigner oauthSigner = new OAuthMessageSigner();
		// The signature covers every entry added above, which is why oauth_signature itself is put
		// in only afterwards.
		String signature = oauthSigner.sign(secret, OAuthUtil.mapToJava(signatureMethod), httpMethod, baseUrl, allParameters);
        allParameters.put("oauth_signature", signature);
        return allParameters;
	}
	
	public static String makeUrl(String secret, String signatureMethod, String httpMethod, 
			String baseUrl, Map<String, String> parameters, String userToken, String consumerKey) throws Exception {
		Map<String, String> allParameters = addOauthToParameters(secret, signatureMethod, httpMethod, baseUrl, parameters, userToken, consumerKey);
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(baseUrl);
		urlBuilder.append("?");
		boolean first = true;
		for(Map.Entry<String,String> entry : allParameters.entrySet()) {
			if (!first) {
				urlBuilder.append("&");
			} else {
				first = false;
			}
			urlBuilder.append(entry.getKey());
			// Keys with null or empty values are written bare, without '='; values are URL-encoded
			// as UTF-8 but keys are not.
			if (entry.getValue() != null && entry.getValue().length() > 0) {
				urlBuilder.append("=");
				urlBuilder.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
			}
		}
		return urlBuilder.toString();
	}
}
