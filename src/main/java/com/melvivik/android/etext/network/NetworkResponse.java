package com.melvivik.android.etext.network;

/**
 * A network response class which stores the content
 *
 */
public class NetworkResponse {

	private String mContent;
	
	
	/**
	 * Only the content is stored. Response code, error code and error are dropped by their
	 * setters.
	 */
	public void setResponseCode(int responseCode) {
	}

	public void setErrorCode(String errorCode) {
	}

	public void setPearsonError(NetworkErrorResponse pearsonError) {
	}

	/**
	 * @param content The content to set.
	 */
	public void setContent(String content) {
		this.mContent = content;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return mContent;
	}
}
