/*
 * Presents a PDF form field to scripts as a Field object. A read of value turns the field's
 * content into a script value according to the field's kind, and a write stores text, or a choice
 * list's selection. The nested classes supply the Field.Display and Field.Border objects.
 */
package com.solvalio.notes.javascript;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Widget;
import com.solvalio.android.pdf.form.CheckBoxField;
import com.solvalio.android.pdf.form.ChoiceField;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.RadioButtonGroupField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.TextField;
import com.solvalio.android.pdf.form.field.ChoiceFormField;

import com.solvalio.notes.dialogs.FieldValues;

import java.util.Vector;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class FormFieldWrapper extends ScriptableObject {

	private FormField field;
	
	public static class IntegerConstants extends ScriptableObject {
		private static final Integer nIndex = new Integer(0);
		private static final Integer nLineEnd = new Integer(1);
		private static final Integer nLineStart = new Integer(2);
		private static final Integer nWord = new Integer(3);

		@Override
		public String getClassName() {
			return "Field.Display";
		}
	}
	
	public static class ValueScriptable extends ScriptableObject {
		
		@Override
		public String getClassName() {
			return "Field.Border";
		}
	}
	
	/**
	 * Wraps a form field, or the field of a widget.
	 */
	public void jsConstructor(Object source) {
		// Any other source type throws ClassCastException.
		field = source instanceof Widget ? ((Widget) source).getField() : (FormField) source;
	}
	
	
	public Object jsGet_value() {
		
		if (field instanceof TextField) {
			// Text goes through parseValue, so "42" reads as Integer 42 and blank text as "".
			return FieldValues.parseValue(((TextField) field).getValue());
		}
		
		if (field instanceof CheckBoxField) {
			return ((CheckBoxField) field).getValue();
		}
		
		if (field instanceof RadioButtonGroupField) {
			return ((RadioButtonGroupField) field).getValue();
		}
		
		if (field instanceof SignatureField) {
			// A signed field reads as the marker text "signature".
			if (((SignatureField) field).hasBeenSigned()) {
				return "signature";
			} else {
				return null;
			}
		}
		
		
		if (field instanceof ChoiceField) {
			Vector values = ((ChoiceField) field).getValues();
			// With one selection, that value is parsed like text; with none, the result is "".
			if (values == null || values.size() <= 1) {
				// nothing selected
				if (values == null || values.isEmpty()) {
					return "";
				}
				return FieldValues.parseValue(values.get(0).toString());
	
			}
			
			// Several selections come back as a Java array.
			return values.toArray();
		}
			
		// Field kinds not handled above read as null.
		return null;
	}

	/**
	 * Writes the value to the field as text; numbers as FieldValues.formatValue prints them. An
	 * array's items become a choice field's values.
	 */
	public void jsSet_value(Object value) throws PDFException {
		// An array written to any other field is stored as formatted text below.
		if (value instanceof NativeArray && field instanceof ChoiceFormField) {
			((ChoiceFormField) field).setSelectedValues(new Vector((NativeArray) value), false, true, field);
			return;
		}
		// Doubles lose their exponent and grouping here, so 2.5 is stored as "2.5".
		field.setValue(FieldValues.formatValue(value));
	}

	@Override
	public String getClassName() {
		return "Field";
	}
}
