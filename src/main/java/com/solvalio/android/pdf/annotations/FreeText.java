package com.solvalio.android.pdf.annotations;

/**
 * A free-text annotation: text shown in a box on the page.
 */
public interface FreeText {
}
