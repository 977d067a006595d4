/*
 * A single tap on the selected link runs the link's actions through the viewer. Double taps and
 * presses do nothing, because the base class leaves them empty.
 */
package com.solvalio.viewer.views.annotcomps;

import android.view.MotionEvent;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.List;

/**
 * A selected link: a tap on it follows it again.
 */
public class LinkComponent extends AnnotComponent {
	public LinkComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void singleTap(MotionEvent e) {
		try {
			// When the link has no actions this returns null and the tap does nothing. A
			// PDFException while reading the actions is logged and shown on the viewer's activity.
			List<Action> actions = m_Annot.getActions(m_Annot.getPage());
			if (actions != null) {
				getViewer().handleActions(actions);
			}
		} catch (PDFException ex) {
			ViewerUtils.handleException(getViewer().getActivity(), ex);
		}
	}
}
