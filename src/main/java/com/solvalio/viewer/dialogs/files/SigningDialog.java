package com.solvalio.viewer.dialogs.files;

import android.app.Dialog;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.viewer.controller.DocumentController;

import java.io.File;

/**
 * Asks for what to sign the signature field with and where to save the signed document.
 */
public class SigningDialog extends Dialog {
	public SigningDialog(SignatureField field, SigningInformation info, DocumentController controller, File lastFile,
			String lastName, File docFile) {
		super(controller.getActivity());
	}
}
