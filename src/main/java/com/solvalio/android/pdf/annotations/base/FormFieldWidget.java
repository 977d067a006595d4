package com.solvalio.android.pdf.annotations.base;

import android.graphics.Color;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.field.AbstractFormField;
import com.solvalio.android.pdf.form.field.FieldInfo;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.ContentStream;
import com.solvalio.android.pdfProcess.content.FormBuilder;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.fonts.FontContext;
import com.solvalio.android.pdfViewer.render.ParseContext;

import java.nio.charset.StandardCharsets;

/**
 * A form field's widget whose normal appearance (/AP /N) this library writes: the background
 * (/MK /BG), the border (/MK /BC at the border width) and what the field shows, in the font, size
 * and colour of its /DA.
 */
public abstract class FormFieldWidget extends WidgetAnnotation {
	public FormFieldWidget(float zoom, AbstractFormField field) {
		super(zoom, field);
	}

	/**
	 * Whether an appearance that the widget already has is kept (buttons and signatures, whose
	 * appearance doesn't follow a value) rather than written again.
	 */
	protected boolean keepsAppearance() {
		return false;
	}

	/**
	 * What the field shows, written into the form after the background and border.
	 */
	protected void appendContent(ContentStream content, float width, float height) throws PDFException {
	}

	/**
	 * The appearance state comes from /AS; a widget without an appearance gets one.
	 */
	@Override
	protected void populate(PDFDictionary dict, ParseContext context, ResourceScope resources, Destinations destinations, float zoom) throws PDFException {
		PDFObject state = dict.get("AS");
		if (state != null) {
			appearanceState = state.getString();
		}
		if (dict.get("AP") == null) {
			buildAppearance(null, null);
		}
	}

	/**
	 * Without a content stream (a refresh) the appearance is written into a new form that becomes
	 * the widget's normal appearance, with the form's /DR for its fonts, and is drawn from then on.
	 */
	@Override
	protected void buildAppearance(ContentStream content, FormBuilder formBuilder) throws PDFException {
		boolean own = content == null;
		if (own && keepsAppearance() && dictionary.get("AP") != null) {
			return;
		}
		float w = getRectangle().width();
		float h = getRectangle().height();
		if (own) {
			content = new FormBuilder(field.getForm().getDocument(), null, new RectF(0, 0, w, h)).build();
		}
		if (getBackground() != 0) {
			appendColor(content, "rg", getBackground());
			content.append("re", 0, 0, w, h);
			content.append("f");
		}
		float border = getBorderWidth();
		if (getBorderColor() != 0 && border > 0) {
			appendColor(content, "RG", getBorderColor());
			content.append("w", border);
			content.append("re", border / 2, border / 2, w - border, h - border);
			content.append("S");
		}
		appendContent(content, w, h);
		if (own) {
			PDFDictionary ap = new PDFDictionary();
			ap.putContent("N", content);
			dictionary.put("AP", ap);
			mergeResources(findAppearanceStream(), (PDFDictionary) field.getForm().getAcroForm().get("DR"));
			appearance = null;
			picture = null;
		}
	}

	protected static void appendColor(ContentStream content, String operator, int color) {
		content.append(operator, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
	}

	/**
	 * Lines of text in the /DA font at the widget's size (chosen to fit when /DA gives 0), each
	 * placed by the alignment (as /Q maps it: 2 left, 0 centre, 4 right), one under the other from
	 * the middle of a one-line box or the top of a taller text; /Helv where /DA names no font.
	 */
	protected void appendText(ContentStream content, String[] lines, int align, float width, float height) throws PDFException {
		FieldInfo info = field.getFieldInfo();
		FontContext font = getFont();
		float size = font.getSize();
		float inset = 2 + Math.max(getBorderWidth(), 0);
		float y = lines.length == 1 ? (height - size * 0.7f) / 2 : height - inset - size;
		content.append("BT");
		content.append("Tf", new PDFName(info.getFontKey() == null ? "Helv" : info.getFontKey()), size);
		appendColor(content, "rg", info.getColor());
		for (String line : lines) {
			float textWidth = font.getStringWidth(line);
			float x = align == 0 ? (width - textWidth) / 2 : align == 4 ? width - inset - textWidth : inset;
			content.append("Tm", 1, 0, 0, 1, x, y);
			content.append("Tj", line.getBytes(StandardCharsets.ISO_8859_1));
			y -= size * 1.15f;
		}
		content.append("ET");
	}
}
