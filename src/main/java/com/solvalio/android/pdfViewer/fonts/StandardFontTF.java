/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree:
 * PDFBox finds the standard fonts itself, so the asset manager the app sets is only kept.
 */
package com.solvalio.android.pdfViewer.fonts;

import android.content.res.AssetManager;

public class StandardFontTF {
	public static AssetManager mAssetMgr;
}
