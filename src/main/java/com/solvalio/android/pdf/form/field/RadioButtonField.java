package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * A push button (the Btn field with the push-button flag): it has no value, only its widget's
 * appearance and caption, and its actions.
 */
public class RadioButtonField extends AbstractFormField {
	public RadioButtonField(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources, PageInfo pageInfo,
			int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		super(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
	}

	/**
	 * Whether the button's normal appearance is one stream (or none) rather than named states
	 * chosen by /AS.
	 */
	public boolean hasSingleOnState() throws PDFException {
		PDFDictionary ap = (PDFDictionary) dict.get("AP");
		PDFObject normal = ap == null ? null : ap.get("N");
		return normal instanceof PDFStream || !(normal instanceof PDFDictionary);
	}

	// a push button holds no value: there is nothing to parse, set, show, bind, import or export

	@Override
	protected void parseFieldDictionary(AbstractFormField field, PDFDictionary df) {
	}

	@Override
	protected void applyValue(Object value) {
	}

	@Override
	protected void bindData(XmlNode dataNode, XmlNode bindNode) {
	}

	@Override
	protected void updateData(XmlNode dataNode) {
	}

	@Override
	protected void applyData(XmlNode dataNode) {
	}

	@Override
	protected void writeXfdfValue(XmlNode fieldNode) {
	}

	@Override
	protected void writeFdfValue(PDFWriter writer) throws PDFException, IOException {
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean breakChars) throws UnsupportedEncodingException {
	}

	@Override
	protected void loadDefaultValue() {
	}

	@Override
	protected boolean needsValues() {
		return false;
	}

	@Override
	public String getFieldType() {
		return "Btn";
	}
}
