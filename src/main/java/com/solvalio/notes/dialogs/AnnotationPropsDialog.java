package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.pdf.annotations.base.BaseAnnotation;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Shows and changes an annotation's properties: its colour, picked from a row of swatches, and its
 * text. OK stores them in the annotation, which is then drawn anew.
 */
public abstract class AnnotationPropsDialog extends Dialog {
	private static final int[] COLORS = { Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE };

	protected final AnnotComponent component;
	private final EditText text;
	private Integer color;

	protected AnnotationPropsDialog(Activity activity, AnnotComponent component, String title) {
		super(activity);
		this.component = component;
		setTitle(title);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout swatches = new LinearLayout(activity);
		for (final int c : COLORS) {
			Button swatch = new Button(activity);
			swatch.setBackgroundColor(c);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					color = c;
				}
			});
			swatches.addView(swatch, new LinearLayout.LayoutParams(0, 60, 1));
		}
		layout.addView(swatches);
		text = new EditText(activity);
		text.setText(component.getAnnot().getContents());
		layout.addView(text);
		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				apply();
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	/**
	 * The annotation takes the colour picked, if any, and the text (none when empty).
	 */
	protected void apply() {
		BaseAnnotation annot = (BaseAnnotation) component.getAnnot();
		if (color != null) {
			annot.setColor(color);
		}
		String s = text.getText().toString();
		annot.setContents(s.length() == 0 ? null : s);
		annot.getPage().getDocument().setIsDocumentModified(true);
		component.getPageView().invalidate();
		component.invalidate();
	}
}
