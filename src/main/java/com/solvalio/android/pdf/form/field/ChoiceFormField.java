package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.util.XmlNode;
import com.solvalio.notes.javascript.EventScriptable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * A choice field (combo box or list box): its options (/Opt) and the values selected (/V), kept
 * in /V as they change.
 */
public abstract class ChoiceFormField extends AbstractFormField implements ChoiceField {
	// set while the super constructor parses the dictionary, so no initialisers here
	private Vector<String> options;
	private Vector<String> displayOptions;
	private Vector<String> values;

	protected ChoiceFormField(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources, PageInfo pageInfo,
			int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		super(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
	}

	/**
	 * An /Opt entry is an export value, or a pair [export display].
	 */
	@Override
	protected void parseFieldDictionary(AbstractFormField field, PDFDictionary df) throws PDFException {
		options = new Vector<String>();
		displayOptions = new Vector<String>();
		PDFArray opt = (PDFArray) df.lookup("Opt");
		for (int i = 0; opt != null && i < opt.size(); i++) {
			PDFObject o = opt.get(i);
			options.add((o instanceof PDFArray ? ((PDFArray) o).get(0) : o).getString());
			displayOptions.add((o instanceof PDFArray ? ((PDFArray) o).get(1) : o).getString());
		}
		values = toValues(df.lookup("V"));
	}

	private static Vector<String> toValues(PDFObject v) {
		Vector<String> vals = new Vector<String>();
		for (int i = 0; v instanceof PDFArray && i < ((PDFArray) v).size(); i++) {
			vals.add(((PDFArray) v).get(i).getString());
		}
		if (v != null && !(v instanceof PDFArray)) {
			vals.add(v.getString());
		}
		return vals;
	}

	public Vector<String> getDisplayOptions() {
		return displayOptions;
	}

	/**
	 * The option shown for an export value; the value itself when no option has it.
	 */
	public String getDisplayValue(String value) {
		int i = options.indexOf(value);
		return i < 0 ? value : displayOptions.get(i);
	}

	/**
	 * The first value selected, or null.
	 */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Vector getValues() {
		return values;
	}

	/**
	 * A combo box that takes a value of one's own (the Edit flag).
	 */
	public boolean isEditable() {
		return (getFieldFlags() & 0x40000) != 0;
	}

	/**
	 * A list that takes several values (the MultiSelect flag).
	 */
	public boolean isMultiSelect() {
		return (getFieldFlags() & 0x200000) != 0;
	}

	/**
	 * The export values of the options at those indexes.
	 */
	public Vector<String> getValuesForIndexes(int[] indexes) {
		Vector<String> vals = new Vector<String>();
		for (int i : indexes) {
			vals.add(options.get(i));
		}
		return vals;
	}

	/**
	 * Selects the values as a user does: validated, drawn, and the form calculated.
	 */
	public void setValues(Vector vals) throws PDFException {
		setSelectedValues(vals, true, true, this);
	}

	public void setSelectedValue(String value, boolean validate, boolean refresh, FormField source) throws PDFException {
		Vector<String> vals = new Vector<String>();
		if (value != null) {
			vals.add(value);
		}
		setSelectedValues(vals, validate, refresh, source);
	}

	/**
	 * With validate, the validate scripts may refuse the (first) value, and nothing changes; with
	 * refresh, the widgets are drawn again; with a source, the form's calculations run for it.
	 */
	public void setSelectedValues(Vector vals, boolean validate, boolean refresh, FormField source) throws PDFException {
		Vector<String> selected = new Vector<String>();
		for (Object v : vals) {
			selected.add(PDFNumbers.toStringValue(v));
		}
		EventScriptable event = validate && !selected.isEmpty() ? validate(selected.get(0)) : null;
		if (event != null && !event.jsGet_rc()) {
			return;
		}
		values = selected;
		PDFArray array = new PDFArray();
		for (String v : values) {
			array.add(new PDFString(v));
		}
		dict.put("V", values.isEmpty() ? null : values.size() == 1 ? new PDFString(values.get(0)) : array);
		if (refresh) {
			refreshWidgets();
		}
		if (source != null) {
			getForm().calculate(source);
		}
	}

	@Override
	public void reset() throws PDFException {
		setSelectedValues(toValues(dict.lookup("DV")), false, true, null);
	}

	@Override
	protected void loadDefaultValue() throws PDFException {
		refreshWidgets();
	}

	@Override
	protected void bindData(XmlNode dataNode, XmlNode bindNode) throws PDFException {
		setSelectedValue(dataNode.getText(), false, true, null);
	}

	@Override
	protected void updateData(XmlNode dataNode) {
		if (dataNode != null) {
			dataNode.setText(getValue());
		}
	}

	@Override
	protected void applyData(XmlNode dataNode) throws PDFException {
		Vector<String> vals = new Vector<String>();
		for (Object v : dataNode.getChildren("value")) {
			vals.add(((XmlNode) v).getText());
		}
		setSelectedValues(vals, false, true, null);
	}

	@Override
	protected void writeXfdfValue(XmlNode fieldNode) {
		for (String v : values) {
			XmlNode node = new XmlNode("value");
			node.setText(v);
			fieldNode.addChild(node);
		}
	}

	@Override
	protected void writeFdfValue(PDFWriter writer) throws PDFException, IOException {
		if (values.isEmpty()) {
			return;
		}
		writer.write("/V [");
		for (String v : values) {
			writer.writeString(v);
		}
		writer.write("]\n");
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean breakChars) throws UnsupportedEncodingException {
		for (int i = 0; i < values.size(); i++) {
			sb.append(i > 0 ? "&" : "");
			appendNameValue(sb, values.get(i), breakChars);
		}
	}

	@Override
	public String getFieldType() {
		return "Ch";
	}
}
