package com.solvalio.android.pdfProcess.render;

/**
 * Options of drawing into page graphics; the annotations draw the same way for all.
 */
public class RenderOptions {
}
