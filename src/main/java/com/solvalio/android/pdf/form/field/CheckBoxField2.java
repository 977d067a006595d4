package com.solvalio.android.pdf.form.field;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.pdfViewer.engine.PageInfo;

import java.util.Stack;

/**
 * A check box (the Btn field with neither the radio nor the push-button flag): a button group
 * whose widgets share the one on state, so its value is that state or Off.
 */
public class CheckBoxField2 extends ButtonField implements CheckBoxField {
	public CheckBoxField2(FormContext fc, AbstractFormField parent, PDFDictionary df, ResourceScope resources, PageInfo pageInfo,
			int objectNumber, int genNumber, Destinations dests, boolean deep, Stack<AbstractFormField> stack) throws PDFException {
		super(fc, parent, df, resources, pageInfo, objectNumber, genNumber, dests, deep, stack);
	}
}
