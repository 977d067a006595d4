/*
 * Receives the reply text to a submitted form and shows it as a message in the controller's
 * activity.
 */
package com.solvalio.viewer.controller;

import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.viewer.util.ViewerUtils;

/**
 * Shows the server's reply to a submitted form.
 */
public class SubmitResponse implements FormSubmitter.Response {
	private final DocumentController controller;

	public SubmitResponse(DocumentController controller) {
		this.controller = controller;
	}

	@Override
	public void received(String reply) {
		// The activity is looked up when the reply arrives, not when this object is built.
		ViewerUtils.showMessage(controller.getActivity(), reply);
	}
}
