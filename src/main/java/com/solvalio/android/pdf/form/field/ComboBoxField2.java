/*
 * Gives the choice field a way to set a single value: it selects that value without validation and
 * without running the form's calculations, and it asks for values while nothing is selected.
 */
package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;

import java.util.Stack;

/**
 * A list box: a choice field without the combo flag, its options shown as a list.
 */
public class ComboBoxField2 extends ChoiceFormField {
	public ComboBoxField2(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources, PageInfo pageInfo,
			int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		super(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// A null value gives an empty selection, which clears /V. For example, "B" selects ["B"]
		// and stores /V as the string B.
		setSelectedValue(PDFNumbers.toStringValue(value), false, true, null);
	}

	@Override
	protected boolean needsValues() {
		// toValues and setSelectedValues always build a list, so the list is empty here, never
		// null.
		return getValues().isEmpty();
	}
}
