package com.solvalio.android.pdfViewer.g;

import android.graphics.Path;

/**
 * A region that drawing is clipped to.
 */
public class ClipPath extends Path {
}
