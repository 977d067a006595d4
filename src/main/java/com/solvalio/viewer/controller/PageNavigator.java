package com.solvalio.viewer.controller;

/**
 * Where the go-to-page dialog sends the page number it was given.
 */
public interface PageNavigator {
	/**
	 * pageNumber is 1-based.
	 */
	void goToPage(int pageNumber);
}
