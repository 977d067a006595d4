package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdfProcess.PDFDocument;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class ActionScriptable extends ScriptableObject {
	private PDFDocument document;

	public void jsConstructor(Object document) {
		this.document = (PDFDocument) document;
	}

	/**
	 * The field of this full name wrapped for scripts, or null when the document has none.
	 */
	public Object jsFunction_getField(String name) {
		FormField field = document.getFields().get(name);
		if (field == null) {
			return null;
		}
		return Context.getCurrentContext().newObject(getTopLevelScope(this), "Field", new Object[] { field });
	}

	@Override
	public String getClassName() {
		return "Doc";
	}
}
