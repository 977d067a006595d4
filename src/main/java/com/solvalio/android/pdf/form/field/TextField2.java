package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Stack;

/**
 * A text field: its text (/V), kept in /V as it changes.
 */
public class TextField2 extends AbstractFormField implements TextField {
	// set while the super constructor parses the dictionary, so no initialiser here
	private String value;

	public TextField2(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources, PageInfo pageInfo,
			int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		super(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
	}

	public boolean isMultiLine() {
		return (getFieldFlags() & 0x1000) != 0;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * The field's rich text (/RV), or null when its text is plain.
	 */
	public String getRichText() {
		return PDFNumbers.toStringValue(dict.getRaw("RV"));
	}

	@Override
	protected void parseFieldDictionary(AbstractFormField field, PDFDictionary df) throws PDFException {
		value = PDFNumbers.toStringValue(df.lookup("V"));
	}

	@Override
	protected void applyValue(Object v) throws PDFException {
		value = PDFNumbers.toStringValue(v);
		dict.put("V", value == null ? null : new PDFString(value));
		refreshWidgets();
	}

	@Override
	public void reset() throws PDFException {
		applyValue(dict.lookup("DV"));
	}

	@Override
	protected void loadDefaultValue() throws PDFException {
		refreshWidgets();
	}

	@Override
	protected void bindData(XmlNode dataNode, XmlNode bindNode) throws PDFException {
		applyValue(dataNode.getText());
	}

	@Override
	protected void updateData(XmlNode dataNode) {
		if (dataNode != null) {
			dataNode.setText(value);
		}
	}

	@Override
	protected void applyData(XmlNode dataNode) throws PDFException {
		XmlNode v = dataNode.getChild("value");
		applyValue(v == null ? null : v.getText());
	}

	@Override
	protected void writeXfdfValue(XmlNode fieldNode) {
		XmlNode v = new XmlNode("value");
		v.setText(value);
		fieldNode.addChild(v);
	}

	@Override
	protected void writeFdfValue(PDFWriter writer) throws PDFException, IOException {
		if (value != null) {
			writer.write("/V ");
			writer.writeString(value);
			writer.write("\n");
		}
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean breakChars) throws UnsupportedEncodingException {
		String v = value == null ? "" : value;
		sb.append(getFullFieldName()).append('=').append(breakChars ? URLEncoder.encode(v, "UTF-8") : v);
	}

	@Override
	protected boolean needsValues() {
		return PDFNumbers.isEmpty(value);
	}

	@Override
	public String getFieldType() {
		return "Tx";
	}
}
