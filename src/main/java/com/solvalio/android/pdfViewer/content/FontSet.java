/*
 * Stand-in for the PDF library's font engine, which isn't in the tree: PDFBox loads the fonts.
 */
package com.solvalio.android.pdfViewer.content;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;

/**
 * The fonts loaded for the content of a document, each once, and the document's optional content.
 */
public class FontSet {
	private static final PDFont DEFAULT_FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	private final OptionalContentManager optionalContent;
	private final Map<COSBase, PDFont> fonts = new HashMap<>();

	public FontSet(OptionalContentManager optionalContent) {
		this.optionalContent = optionalContent;
	}

	public OptionalContentManager getOptionalContent() {
		return optionalContent;
	}

	/**
	 * The font of a font dictionary; Helvetica for a font that the resources lack (null).
	 */
	public PDFont getFont(PDFDictionary fontDict) throws PDFException {
		if (fontDict == null) {
			return DEFAULT_FONT;
		}
		PDFont font = fonts.get(fontDict.getCOSObject());
		if (font == null) {
			try {
				font = PDFontFactory.createFont((COSDictionary) fontDict.getCOSObject());
			} catch (IOException e) {
				throw new PDFException(e.toString());
			}
			fonts.put(fontDict.getCOSObject(), font);
		}
		return font;
	}
}
