package com.solvalio.viewer.listeners;

/**
 * Told when the viewer opens or saves a document and when its zoom changes.
 */
public interface DocumentListener {
	void documentOpened();

	void documentSaved(String path);

	void zoomChanged(float zoom);
}
