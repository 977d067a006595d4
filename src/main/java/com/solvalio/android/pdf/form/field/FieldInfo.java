package com.solvalio.android.pdf.form.field;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.fonts.FontContext;
import com.solvalio.android.pdfViewer.fonts.FontFactory;
import com.solvalio.android.pdfViewer.render.ParseContext;

import java.util.Vector;

/**
 * The default appearance (/DA) of a field or annotation: its font, size and colour. The font is
 * looked up by its key in the resources and then in the form's /DR.
 */
public class FieldInfo {
	private boolean parsed;
	private String defaultAppearance;
	private String fontKey;
	private String fontName;
	private float fontSize;
	private int color = Color.BLACK;
	private FontContext fontContext = FontFactory.getDefaultFont();

	/**
	 * No appearance: not parsed, black, the default font.
	 */
	public FieldInfo() {
	}

	/**
	 * /DA is inherited from the parent fields, else taken from the form; with none the info stays
	 * unparsed. For example "/Helv 12 Tf 0 0 1 rg" gives font key Helv, size 12 and blue.
	 */
	public FieldInfo(PDFDictionary dict, ResourceScope resources, ParseContext context, PDFDictionary acroForm) throws PDFException {
		PDFObject da = dict.lookup("DA");
		if (da == null && acroForm != null) {
			da = acroForm.get("DA");
		}
		if (da == null) {
			return;
		}
		defaultAppearance = da.getString();

		Vector<String> operands = new Vector<String>();
		for (String token : defaultAppearance.trim().split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			if (token.equals("Tf") && operands.size() >= 2) {
				fontKey = operands.get(operands.size() - 2).substring(1);
				fontSize = (float) PDFNumbers.parseDouble(operands.lastElement());
			} else if (token.equals("g") && operands.size() >= 1) {
				color = toColor(operands, 1);
			} else if (token.equals("rg") && operands.size() >= 3) {
				color = toColor(operands, 3);
			} else if (token.equals("k") && operands.size() >= 4) {
				color = toColor(operands, 4);
			} else if (!Character.isLetter(token.charAt(0))) {
				operands.add(token);
				continue;
			}
			operands.clear();
		}

		fontName = fontKey;
		PDFObject font = fontKey == null || resources == null ? null : resources.get("Font", fontKey);
		PDFDictionary dr = acroForm == null ? null : (PDFDictionary) acroForm.get("DR");
		if (font == null && fontKey != null && dr != null && dr.get("Font") != null) {
			font = ((PDFDictionary) dr.get("Font")).get(fontKey);
		}
		if (font instanceof PDFDictionary) {
			fontContext = FontFactory.getFont((PDFDictionary) font);
			if (((PDFDictionary) font).get("BaseFont") != null) {
				fontName = ((PDFDictionary) font).get("BaseFont").getString();
			}
		}
		fontContext = fontContext.deriveFont(fontSize);
		parsed = true;
	}

	// the last n operands as a grey, RGB or CMYK colour
	private static int toColor(Vector<String> operands, int n) {
		float[] c = new float[n];
		for (int i = 0; i < n; i++) {
			c[i] = (float) PDFNumbers.parseDouble(operands.get(operands.size() - n + i));
		}
		if (n == 1) {
			return Color.rgb(c[0], c[0], c[0]);
		} else if (n == 3) {
			return Color.rgb(c[0], c[1], c[2]);
		}
		return Color.rgb((1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]));
	}

	public boolean isParsed() {
		return parsed;
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public String getFontKey() {
		return fontKey;
	}

	/**
	 * The font's /BaseFont, or its key when the font isn't found.
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * 0 means the size is chosen to fit the box.
	 */
	public float getFontSize() {
		return fontSize;
	}

	public int getColor() {
		return color;
	}

	/**
	 * The font at the /DA size; the default font when none is found.
	 */
	public FontContext getFontContext() {
		return fontContext;
	}
}
