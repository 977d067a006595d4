/*
 * Sizes and draws a note's component from the note's open flag. Closed, it is just the framed note
 * rectangle. Open, it grows to at least POPUP_WIDTH wide and reaches down by the wrapped text's
 * height plus padding, with the text drawn on a pale yellow area below the frame. A double tap
 * flips the flag and requests layout, so the next onMeasure sets the new size.
 */
package com.solvalio.viewer.views.annotcomps.popup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.TextAnnotation;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected note: a double tap opens or closes its popup, which shows the note's text under
 * the note.
 */
public class PopupNoteComponent extends AnnotComponent {
	/**
	 * Popup width in pixels. The text wraps at 20 less, which leaves 10 pixels of padding on each
	 * side.
	 */
	private static final int POPUP_WIDTH = 300;

	public PopupNoteComponent(BaseAnnotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	@Override
	public void doubleTap(MotionEvent e) {
		TextAnnotation note = (TextAnnotation) m_Annot;
		note.setOpen(!note.isOpen());
		requestLayout();
	}

	private StaticLayout popupText() {
		// A note without contents still opens, as an empty popup of padding only.
		String text = m_Annot.getContents() == null ? "" : m_Annot.getContents();
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setTextSize(24);
		// The layout is built anew on each call with 24-pixel text, so measuring and drawing lay
		// out the same current contents the same way.
		return new StaticLayout(text, paint, POPUP_WIDTH - 20, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	}

	/**
	 * An open note reaches down over its popup.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		RectF r = getScreenLocation();
		if (((TextAnnotation) m_Annot).isOpen()) {
			// For example, a 40 by 40 note whose text lays out 90 pixels high measures 300 wide
			// and 40 + 90 + 20 = 150 high.
			setMeasuredDimension(Math.max((int) r.width(), POPUP_WIDTH), (int) r.height() + popupText().getHeight() + 20);
		} else {
			setMeasuredDimension((int) r.width(), (int) r.height());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (((TextAnnotation) m_Annot).isOpen()) {
			int top = (int) getScreenLocation().height();
			// Clipping to the area below the note rectangle keeps the fill from covering the frame
			// drawn by super.
			canvas.clipRect(0, top, getWidth(), getHeight());
			canvas.drawColor(Color.rgb(255, 255, 204));
			// The 10-pixel offsets on the left and below the rectangle use up the 20 pixels added
			// to the width and the height.
			canvas.translate(10, top + 10);
			popupText().draw(canvas);
		}
	}
}
