/*
 * Shows a picture annotation as a movable component: its screen box is the annotation rectangle
 * converted to screen space with a BUFFER margin, and drawing scales the annotation's picture into
 * that box before the inherited selection is drawn on top.
 */
package com.solvalio.notes.views.annotcomps.widgets;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;

public class PictureAnnotComponent extends AnnotComponentMovable {

    public PictureAnnotComponent(BaseAnnotation2 a, PDFPageView pageView) {
	super(a, pageView);
    }
    
    @Override
    public RectF getScreenLocation() {

        if (m_Annot == null || m_PageView == null || m_PageView.getPage() == null) {
            return new RectF();
        } else {
            // Get handle on annotation rectangle in the default PDF user space
        	RectF pdfRc = new RectF(m_Annot.getRectangle());
            
            // Translate rectangle to screen space
            ViewerUtils.toScreenRect(pdfRc, m_PageView.getPage(), getViewer(), BUFFER);
            
            // Only the page view's left offset is added, which shifts the rectangle along x into
            // the parent's coordinates.
            pdfRc.offset(m_PageView.getLeft(), 0);
            
            return pdfRc;
        }
    }
        
    /* Paint the picture inside the area */
	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring the canvas keeps the translate and scale below from affecting
		// drawSelection.
		int saveCount = canvas.save();

		Picture scaledPict = m_Annot.getDrawingPicture();

		if(scaledPict != null){
			
			float scale = getViewer().getCurrentScale();
			float radScale = ViewerUtils.getRenderScale(getViewer()); 
			
			// The picture starts inside the BUFFER margin and is scaled by the zoom times the
			// render scale; for example, zoom 1.5 and render scale 2 draw it at 3 times its size.
			canvas.translate(BUFFER, BUFFER);
			canvas.scale(scale * radScale, scale * radScale);
			canvas.drawPicture(scaledPict);
		}

		canvas.restoreToCount(saveCount);

		drawSelection(canvas);
	}

}
