/*
 * A PDFPageView built with null arguments and a zero scale.
 */
package com.solvalio.viewer.views.zoom;

import com.solvalio.viewer.views.PDFPageView;

public class EmptyPageView extends PDFPageView {

	protected EmptyPageView() {
		super(null, null, 0.0f);
	}
	
}
