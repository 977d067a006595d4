package com.melvivik.android.etext.network;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to perform request to the HTTP server
 * 
 */
public class ConnectionManager {
    
	/**
     * Connect to the server and return its http response
     * @param urlString the web service url to connect to
     * @param method the HTTP method, GET if null
     * @param headers the request headers, may be null
     * @param payloadByte the request body, may be null
     * @return the response content on HTTP 200, otherwise the parsed error response
     */
    public static NetworkResponse connect(String urlString, String method,
    		HashMap<String,String> headers, byte[] payloadByte) throws Exception {

        HttpURLConnection urlConnection = null ;
        NetworkErrorResponse pearsonError = null;
        int responseCode = -1;
        String responseStr = null;
        NetworkResponse networkResponse = new NetworkResponse();
        
        // A null method means GET, so callers may pass null for plain fetches.
        if (method == null) {
            method = "GET";
        }

        URL url = new URL( urlString);
        Log.i("NETWORK URL LIB:", "" + urlString);

        urlConnection = (HttpURLConnection)url.openConnection();
        // Both limits are 15000 ms (15 s). The read limit applies to each read, not to the whole
        // response.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
        urlConnection.setRequestMethod(method);

        if (headers != null) {
        	setRequestProperties(urlConnection, headers);
        }
       
        // Output is switched on here only on API 13 and below, and never for DELETE. Later
        // versions skip this line.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2
                && !"DELETE".equals(method)) {
            urlConnection.setDoOutput(true);
        }

        // Headers and doOutput must be set before this call, because request properties cannot
        // change once the connection is open.
        urlConnection.connect();

        if ( urlConnection != null ){
            try {

            // The body is sent only when a payload is given. The stream is closed before
            // getResponseCode, which completes the request.
            if(payloadByte != null) {
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                try {
                    out.write(payloadByte);
                } finally {
                    out.close();
                }
            }

            responseCode = urlConnection.getResponseCode();
            // Only exactly 200 counts as success. Codes such as 201 or 204 take the error branch.
            // An error code of "-1" marks success.
            if (responseCode == 200) {
                responseStr = readStream(urlConnection.getInputStream());
                networkResponse.setResponseCode(200);
                networkResponse.setContent(responseStr);
                networkResponse.setErrorCode("-1");
                System.out.println();
                System.out.println(" PXE Response:    " + responseStr);
            } else {
                String errorStream = readStream(urlConnection.getErrorStream());
                System.out.println();
                System.out.println(" PXE Error Response:    " + errorStream);
                // The error body must be a JSON object. Anything else makes parseErrorResponse
                // throw JSONException out of connect.
                pearsonError = parseErrorResponse(errorStream);
                networkResponse.setResponseCode(responseCode);
                networkResponse.setPearsonError(pearsonError);
                networkResponse.setContent(null);
            }

            } finally {
            if ( urlConnection != null ) {
                urlConnection.disconnect();
            }
            }
        }

        return networkResponse;
    }

    /**
     * Parses the Pearson error response JSON and returns
     * a {@code NetworkErrorResponse} object.
     * */
    private static NetworkErrorResponse parseErrorResponse(String errorJson)
    		throws JSONException {
    	
    	// Keys that are absent become empty strings through optString, so none of the four fields
    	// is null.
    	NetworkErrorResponse errorResponse = new NetworkErrorResponse();
		JSONObject res = new JSONObject(errorJson);
		String status = res.optString("status");
		String code = res.optString("code");
		String msg = res.optString("msg");
		String devMsg = res.optString("devMsg");

		errorResponse.setStatus(status);
		errorResponse.setCode(code);
		errorResponse.setMessage(msg);
		errorResponse.setDevMessage(devMsg);
		
    	return errorResponse;
    }
    
    private static void setRequestProperties(HttpURLConnection httpcon,
    							HashMap<String, String> headerMap) {
    	
    	// Headers are applied in the map's iteration order. setRequestProperty replaces any
    	// earlier value for the same key.
    	Set<String> keySet = headerMap.keySet();
    	if (httpcon != null) {
    		for (String key : keySet) {
    			httpcon.setRequestProperty(key, headerMap.get(key));
    		}
    	}
    }

    
    /**
     * Returns null for a null stream. Lines are joined with "\n" and every line gets one, so
     * "a\r\nb" becomes "a\nb\n". The stream is closed when reading ends, normally or not.
     */
    public static String readStream(InputStream inputStream) throws Exception {
    	String content = null;
    	StringBuilder sb = null;
    	if (inputStream != null) {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	        sb = new StringBuilder();

	        String line;
	        try {
	        while ((line = reader.readLine()) != null) {               
	            sb.append(line).append("\n");
	        }
	        } finally {
	        inputStream.close();
	        }
	        return sb.toString();
    	}

    	return content;
    }
}
