/*
 * Models a field that holds no value of its own and only routes import and export to its child
 * fields. XFDF and FDF export walk the kids in order and let each one write itself. Query-string
 * output joins the values of the kids. XFDF import matches each child field node to a kid by its
 * name attribute. Loading, applying and binding values do nothing, and the field never reports
 * itself empty or needing values.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public class FieldContainer extends AbstractFormField {

	protected FieldContainer(FormContext formContext, AbstractFormField parent, PDFDictionary fieldDict, ResourceScope r, PageInfo state,
			int pn, int rot, Destinations dests, boolean newField, Stack<AbstractFormField> fontStack)
					throws PDFException {
		super(formContext, parent, fieldDict, r, state, pn, rot, dests, newField, fontStack);
	}

	@Override
	protected void loadDefaultValue() throws PDFException {
	}

	@Override
	protected void parseFieldDictionary(AbstractFormField parent, PDFDictionary d) {
	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	protected void applyValue(Object val) throws PDFException {
	}

	@Override
	protected boolean needsValues() {
		return false;
	}

	@Override
	protected void writeXfdfValue(XmlNode fieldNode) {
		if (kids == null) {
			return;
		}
		for (int i = 0; i < kids.size(); i++) {
			AbstractFormField field = (AbstractFormField) kids.get(i);

			field.writeXfdf(fieldNode);
		}
	}

	@Override
	protected void updateData(XmlNode fieldNode) {
	}

	@Override
	protected void appendValue(StringBuffer str, boolean encoded) throws UnsupportedEncodingException {
		if (kids == null || kids.size() <= 0) {
			return;
		}

		// After the first kid has written a value, '&' is appended before each following kid. Kids
		// whose values are not loaded for the requested encoding write nothing.
		boolean valAdded = false;
		for (int i = 0; i < kids.size(); i++) {
			AbstractFormField f = (AbstractFormField) kids.get(i);

			if (valAdded)
				str.append('&');

			if (f.valuesLoaded(encoded)) {
				f.appendValue(str, encoded);
				valAdded = true;
			}
		}
	}

	@Override
	protected void applyData(XmlNode node) throws PDFException {
		Vector fieldNodes = node.getChildren("field");
		if (fieldNodes == null || fieldNodes.size() <= 0) {
			return;
		}

		for (int i = 0; i < fieldNodes.size(); i++) {
			XmlNode fieldNode = (XmlNode) fieldNodes.get(i);
			if (fieldNode == null) {
				continue;
			}

			// Child nodes with no name attribute, or with a name that matches no kid, are skipped
			// without error.
			String val = PDFNumbers.toStringValue(fieldNode.getAttribute("name"));
			if (val == null) {
				continue;
			}

			AbstractFormField kid = findKid(val);
			if (kid == null) {
				continue;
			}

			kid.importData(fieldNode);
		}
	}

	@Override
	protected void writeFdfValue(PDFWriter writer) throws PDFException, IOException {
		if (kids != null) {
			// Each kid is written as its own dictionary, bracketed by << and >>, inside the Kids
			// array. With no kids list, no Kids entry is written at all.
			writer.write("/Kids [\n");

			for (int i = 0; i < kids.size(); i++) {
				AbstractFormField kid = (AbstractFormField) kids.get(i);

				writer.write("<<\n");
				kid.writeFdf(writer);
				writer.write(">>\n");
			}

			writer.write("]\n");
		}
	}

	@Override
	public String getFieldType() {
		// Returns no field type, unlike signature fields, which return Sig.
		return null;
	}

	@Override
	protected void bindData(XmlNode data, XmlNode node) throws PDFException {
	}

}
