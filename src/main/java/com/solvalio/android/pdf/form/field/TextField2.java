package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.DateTimeField;
import com.solvalio.android.pdf.form.DateTimeValue;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.util.XmlNode;
import com.solvalio.notes.dialogs.DateFormats;
import com.solvalio.notes.javascript.FormatField;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;

/**
 * A text field: its text (/V), kept in /V as it changes; its keystroke script's format (a date, a
 * time, a number) tells the viewer which picker serves it.
 */
public class TextField2 extends AbstractFormField implements TextField, FormatField, DateTimeField, DateTimeValue {
	// set while the super constructor parses the dictionary, so no initialiser here
	private String value;
	private Calendar calendar;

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
	 * The format that the first JavaScript keystroke action names; NORMAL without one.
	 */
	@Override
	public FormatField.FormatType getFormatType() {
		String script = getKeystrokeScript();
		return script == null ? FormatField.FormatType.NORMAL : DateFormats.detectFormatType(script);
	}

	/**
	 * The script of the first JavaScript keystroke action, or null.
	 */
	private String getKeystrokeScript() {
		Vector keystroke = getTriggerActions() == null ? null : getTriggerActions().getKeystrokeActions();
		for (int i = 0; keystroke != null && i < keystroke.size(); i++) {
			if (keystroke.get(i) instanceof JSAction) {
				try {
					return ((JSAction) keystroke.get(i)).getJavascript();
				} catch (PDFException e) {
					// a loaded action holds its script, so none is thrown
				}
			}
		}
		return null;
	}

	/**
	 * A picker's choice: the text is the value (the calendar it came from is not kept).
	 */
	@Override
	public void setValue(String value, Calendar calendar) throws PDFException {
		setValue(value);
	}

	/**
	 * The picker that serves the field: null for a field whose format is no date or time.
	 */
	@Override
	public TextField.FormatType getDateTimeFormat() {
		switch (getFormatType()) {
		case TIME:
			return TextField.FormatType.TIME;
		case DATETIME:
			return TextField.FormatType.DATETIME;
		case NUMERIC:
		case NORMAL:
			return null;
		default:
			return TextField.FormatType.DATE;
		}
	}

	/**
	 * The text's layout: the format that the keystroke script gives ("dd.mm.yyyy" holds
	 * "01.02.2000"), or for a format given by number its type's: "9:05" for a time.
	 */
	private String getPattern() {
		String own = DateFormats.getPattern(getKeystrokeScript());
		if (own != null) {
			return own;
		}
		switch (getFormatType()) {
		case DATE_DMY:
			return "d/M/yyyy";
		case DATE_YMD:
			return "yyyy/M/d";
		case DATE_MY:
			return "M/yyyy";
		case DATE_MD:
			return "M/d";
		case DATE_DM:
			return "d/M";
		case TIME:
			return "H:mm";
		case DATETIME:
			return "M/d/yyyy H:mm";
		default:
			return "M/d/yyyy";
		}
	}

	@Override
	public void parseDate() {
		calendar = null;
		if (!PDFNumbers.isEmpty(value)) {
			try {
				calendar = Calendar.getInstance();
				calendar.setTime(new SimpleDateFormat(getPattern()).parse(value));
			} catch (ParseException e) {
				calendar = null;
			}
		}
	}

	@Override
	public Calendar getCalendar() {
		return calendar;
	}

	@Override
	public void setDateTime(int day, int month, int year, int hour, int minute, int second) throws PDFException {
		Calendar picked = Calendar.getInstance();
		picked.set(year, month, day, hour, minute, second);
		setValue(new SimpleDateFormat(getPattern()).format(picked.getTime()), picked);
	}

	@Override
	public boolean hasJavaScript() {
		return getTriggerActions() != null && (getTriggerActions().getKeystrokeActions() != null
				|| getTriggerActions().getFormatActions() != null);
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
		appendNameValue(sb, value == null ? "" : value, breakChars);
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
