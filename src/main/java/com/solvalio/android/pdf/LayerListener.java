package com.solvalio.android.pdf;

/**
 * Something shown or hidden with the layers (optional content) it belongs to.
 */
public interface LayerListener {
}
