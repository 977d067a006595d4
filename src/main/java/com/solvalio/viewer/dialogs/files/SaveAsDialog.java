package com.solvalio.viewer.dialogs.files;

import android.app.Dialog;

import com.solvalio.viewer.controller.DocumentController;

import java.io.File;

/**
 * Asks where to save the document.
 */
public class SaveAsDialog extends Dialog {
	public SaveAsDialog(DocumentController controller, File lastDir, String name) {
		super(controller.getActivity());
	}
}
