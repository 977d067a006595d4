package com.solvalio.android.pdf;

/**
 * A file attached to a document.
 */
public interface IEmbeddedFile {
}
