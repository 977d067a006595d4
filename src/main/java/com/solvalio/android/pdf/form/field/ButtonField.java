/*
 * Keeps the group's value in one string that parseFieldDictionary sets from /V while the field is
 * built. Each change (reset, XFA binding, XFA data import) goes through applyValue, which writes
 * /V back and then sets every widget's appearance state. The XFA data, XFDF, FDF and
 * submitted-form outputs all read that cached string and never go back to the dictionary.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.base.ListWidget;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * A radio button group (the Btn field with the radio flag): its value (/V) is the on state of the
 * button that is on, or Off. Each widget is in its on state when that is the value, else Off.
 */
public class ButtonField extends AbstractFormField implements RadioButtonGroupField {
	// set while the super constructor parses the dictionary, so no initialiser here
	private String value;

	public ButtonField(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources, PageInfo pageInfo,
			int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		super(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	protected void parseFieldDictionary(AbstractFormField field, PDFDictionary df) throws PDFException {
		value = PDFNumbers.toStringValue(df.lookup("V"));
	}

	@Override
	protected void applyValue(Object v) throws PDFException {
		// A null value stores null for /V, and loadDefaultValue below then sets every widget to
		// Off.
		value = PDFNumbers.toStringValue(v);
		dict.put("V", value == null ? null : new PDFName(value));
		loadDefaultValue();
	}

	/**
	 * A missing /DV turns every button off.
	 */
	@Override
	public void reset() throws PDFException {
		PDFObject dv = dict.lookup("DV");
		// applyValue takes either the raw /DV object or a string, since both go through
		// toStringValue.
		applyValue(dv == null ? "Off" : dv);
	}

	@Override
	protected void loadDefaultValue() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			ListWidget w = (ListWidget) widgets.get(i);
			// For example, with value "Yes", a widget whose on value is "Yes" gets the state Yes,
			// and one whose on value is "No" gets Off. The widgets are drawn again only after all
			// of their states are set.
			w.setAppearanceState(value != null && value.equals(w.getOnValue()) ? value : "Off");
		}
		refreshWidgets();
	}

	@Override
	protected void bindData(XmlNode dataNode, XmlNode bindNode) throws PDFException {
		// The bound data node's text becomes the value, with /V and the widgets updated just as
		// for a reset.
		applyValue(dataNode.getText());
	}

	@Override
	protected void updateData(XmlNode dataNode) {
		// Without a data node there is nowhere to write, so nothing happens.
		if (dataNode != null) {
			dataNode.setText(value);
		}
	}

	@Override
	protected void applyData(XmlNode dataNode) throws PDFException {
		XmlNode v = dataNode.getChild("value");
		// A data node with no value child turns every button off, as reset does when /DV is
		// missing.
		applyValue(v == null ? "Off" : v.getText());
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
			// The value is written as a name, so "Yes" gives the line /V /Yes. A group with no
			// value writes no /V line.
			writer.write("/V /" + value + "\n");
		}
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean breakChars) throws UnsupportedEncodingException {
		// A group with no value is submitted as Off.
		appendNameValue(sb, value == null ? "Off" : value, breakChars);
	}

	@Override
	protected boolean needsValues() {
		return PDFNumbers.isEmpty(value);
	}

	@Override
	public String getFieldType() {
		return "Btn";
	}
}
