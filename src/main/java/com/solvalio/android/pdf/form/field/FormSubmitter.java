package com.solvalio.android.pdf.form.field;

import android.app.Activity;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;

import org.apache.pdfbox.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a form's fields to a submit-form action's URL as a web form does: name=value pairs,
 * URL-encoded, POSTed on a thread of its own. The server's reply goes to the response on the UI
 * thread.
 */
public class FormSubmitter {
	public interface Response {
		/**
		 * The reply's text, or the error that kept it from coming.
		 */
		void received(String reply);
	}

	public static void submit(final SubmitFormAction action, FormContext form, final Response response,
			final String version, final Activity activity) throws PDFException {
		final StringBuffer body = new StringBuffer();
		try {
			for (AbstractFormField field : form.getFields()) {
				if (body.length() > 0) {
					body.append('&');
				}
				field.appendValue(body, true);
			}
		} catch (UnsupportedEncodingException e) {
			throw new PDFException(e.toString());
		}
		new Thread(new Runnable() {
			public void run() {
				String reply;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(action.getURL()).openConnection();
					try {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						connection.setRequestProperty("User-Agent", "Solvalio PDF " + version);
						try (OutputStream out = connection.getOutputStream()) {
							out.write(body.toString().getBytes(StandardCharsets.UTF_8));
						}
						try (InputStream in = connection.getInputStream()) {
							reply = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
						}
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					reply = e.toString();
				}
				final String text = reply;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						response.received(text);
					}
				});
			}
		}).start();
	}
}
