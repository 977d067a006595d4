package com.solvalio.android.pdf.form.field;

import com.solvalio.android.util.XmlNode;

/**
 * The XFA template's field nodes, with the form's data bound to them, found for a field or a name.
 */
public class FieldLookup {
	private FieldMapper mapper;

	// UnitConverter, which has only statics, extends this class
	protected FieldLookup() {
	}

	public FieldLookup(XmlNode template, XmlNode data) {
		mapper = new FieldMapper(template);
		mapper.bindData(data);
	}

	public FieldNode forField(AbstractFormField f) {
		return mapper.findFieldNode(f);
	}

	public FieldNode forName(String name) {
		return mapper.findNode(name);
	}
}
