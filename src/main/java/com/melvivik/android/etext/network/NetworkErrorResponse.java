package com.melvivik.android.etext.network;

/**
 * A class that models a Pearson standard error
 * response JSON object.
 *
 */
public class NetworkErrorResponse {

	/**
	 * These setters discard their values; no field is kept.
	 */
	public void setStatus(String status) {
	}

	public void setCode(String code) {
	}

	public void setMessage(String message) {
	}

	public void setDevMessage(String devMessage) {
	}
}
