/*
 * Stand-in for the PDF library's font engine, which isn't in the tree: the default font is
 * PDFBox's standard 14 Helvetica.
 */
package com.solvalio.android.pdfViewer.fonts;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;

public class FontFactory {
	private static final FontContext DEFAULT_FONT = new FontContext(new PDType1Font(Standard14Fonts.FontName.HELVETICA));
	private static final Map<COSBase, WeakReference<FontContext>> fonts = new WeakHashMap<>();

	/**
	 * The font of text drawn before a font is chosen; one shared instance.
	 */
	public static FontContext getDefaultFont() {
		return DEFAULT_FONT;
	}

	/**
	 * The font of a font dictionary, loaded by PDFBox and reused while the font is still in use.
	 */
	public static synchronized FontContext getFont(PDFDictionary fontDict) throws PDFException {
		WeakReference<FontContext> ref = fonts.get(fontDict.getCOSObject());
		FontContext font = ref != null ? ref.get() : null;
		if (font == null) {
			try {
				font = new FontContext(PDFontFactory.createFont((COSDictionary) fontDict.getCOSObject()));
			} catch (IOException e) {
				throw new PDFException(e.toString());
			}
			fonts.put(fontDict.getCOSObject(), new WeakReference<>(font));
		}
		return font;
	}
}
