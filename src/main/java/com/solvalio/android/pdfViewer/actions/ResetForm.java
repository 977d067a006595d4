package com.solvalio.android.pdfViewer.actions;

/**
 * Reset the form's fields to their default values (ResetForm).
 */
public class ResetForm extends Action {
}
