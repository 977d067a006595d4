/*
 * Applies incoming values to a combo box choice field and reports whether it holds a selection. An
 * array, either a Java Object[] or a Rhino NativeArray from script, becomes a list of selections.
 * Any other value becomes one string selection. Emptiness follows from the current value.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.ComboField;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.pdfViewer.content.ResourceScope;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

public class ComboBoxField extends ChoiceFormField implements ComboField {
	public ComboBoxField(FormContext formContext,AbstractFormField parent, PDFDictionary fieldDict, ResourceScope r, PageInfo state, int pn, int rot, Destinations dests,
			boolean newField, Stack<AbstractFormField> fontStack) throws PDFException {
		super(formContext, parent, fieldDict, r, state, pn, rot, dests, newField, fontStack);
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		Vector vals = null;
		// Both array forms are copied into a Vector so the list setter always receives one type.
		if (value instanceof Object[])
			vals = new Vector(Arrays.asList((Object[]) value));
		else if (value instanceof NativeArray)
			vals = new Vector(Arrays.asList(((NativeArray) value).toArray()));
		else {
			String val = PDFNumbers.toStringValue(value);
			setSelectedValue(val, false, true, null);
			return;
		}
		setSelectedValues(vals, false, true, null);
	}

	public boolean isEmpty() {
		// Being empty and needing values mean the same here: there is no current value.
		return needsValues();
	}

	@Override
	public boolean needsValues() {
		Object selValues = getValue();
		return PDFNumbers.isEmpty(selValues);
	}

}
