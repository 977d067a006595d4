package com.solvalio.android.pdf.form.field;

/**
 * Base of the XFA node lookup for form fields. AbstractFormField, still outside the build, asks
 * it through forField and forName, which come in with it.
 */
public class FieldLookup {
}
