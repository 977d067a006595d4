package com.solvalio.android.pdf.form.field;

import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFReference;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.util.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A document's interactive form (its /AcroForm): the field tree, read when the form is made, with
 * the XFA data bound to the fields when the form has XFA. Each field is also put in the
 * document's table of fields by full name.
 */
public class FormContext {
	private final PDFDocument document;
	private final PDFDictionary acroForm;
	private FieldLookup fieldLookup;
	private final int defaultHorzAlign;
	private final Vector<AbstractFormField> fields = new Vector<AbstractFormField>();
	private boolean calculating;

	public FormContext(PDFDocument document, PDFDictionary acroForm, PageInfo pageInfo, Destinations dests) throws PDFException {
		this.document = document;
		this.acroForm = acroForm;
		// the form's /Q, left when it has none
		int q = AbstractFormField.getQuadding(acroForm);
		defaultHorzAlign = q == -1 ? 2 : q;

		// the XFA packets (one stream, or names and streams in turn) make one XML document
		PDFObject xfa = acroForm.get("XFA");
		if (xfa != null) {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			for (int i = 1; xfa instanceof PDFArray && i < ((PDFArray) xfa).size(); i += 2) {
				xml.writeBytes(((PDFStream) ((PDFArray) xfa).get(i)).getDecodedData());
			}
			if (xfa instanceof PDFStream) {
				xml.writeBytes(((PDFStream) xfa).getDecodedData());
			}
			XmlNode xdp = XmlNode.parse(new ByteArrayInputStream(xml.toByteArray()));
			XmlNode datasets = xdp.getChild("xfa:datasets");
			XmlNode data = datasets == null ? null : datasets.getChild("xfa:data");
			if (xdp.getChild("template") != null && data != null && data.getChildCount() > 0) {
				fieldLookup = new FieldLookup(xdp.getChild("template"), data.getChildAt(0));
			}
		}

		PDFArray list = (PDFArray) acroForm.get("Fields");
		ResourceScope resources = new ResourceScope(null, (PDFDictionary) acroForm.get("DR"));
		for (int i = 0; list != null && i < list.size(); i++) {
			PDFReference ref = (PDFReference) list.getEntry(i);
			AbstractFormField f = null;
			// as with a field's kids, a field that fails is logged and skipped, and the others load
			try {
				f = AbstractFormField.createField(this, null, list.getDict(i), resources, pageInfo,
						ref.getObjectNumber(), ref.getGenerationNumber(), dests);
			} catch (Exception e) {
				Log.e("error creating field", Log.getStackTraceString(e));
			}
			if (f != null) {
				fields.add(f);
				document.getFields().putAll(f.getFieldTable());
			}
		}
	}

	/**
	 * The form's top fields, which hold the others.
	 */
	public Vector<AbstractFormField> getFields() {
		return fields;
	}

	public PDFDocument getDocument() {
		return document;
	}

	public PDFDictionary getAcroForm() {
		return acroForm;
	}

	/**
	 * The XFA lookup, or null for a form without XFA data.
	 */
	public FieldLookup getFieldLookup() {
		return fieldLookup;
	}

	public int getDefaultHorzTextAlign() {
		return defaultHorzAlign;
	}

	public void resetFields() throws PDFException {
		for (AbstractFormField f : fields) {
			f.reset();
		}
	}

	/**
	 * Runs the calculate scripts of the fields in the form's calculation order (/CO), with the
	 * field that changed as the source. A calculation that sets values runs no calculation again.
	 */
	public void calculate(FormField source) throws PDFException {
		PDFArray order = (PDFArray) acroForm.get("CO");
		if (calculating || order == null) {
			return;
		}
		calculating = true;
		try {
			for (int i = 0; i < order.size(); i++) {
				for (FormField f : document.getFields().values()) {
					if (((AbstractFormField) f).getDictionary().equals(order.getDict(i))) {
						((AbstractFormField) f).calculate(source);
					}
				}
			}
		} finally {
			calculating = false;
		}
	}
}
