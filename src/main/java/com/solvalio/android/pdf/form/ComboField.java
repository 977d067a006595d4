package com.solvalio.android.pdf.form;

/**
 * A combo box: a choice field whose options drop down from one line.
 */
public interface ComboField extends ChoiceField {
}
