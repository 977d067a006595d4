/*
 * Collects a key store path, its password, a reason and a file name prefilled with lastName, above
 * an OK button. On OK the store is loaded as PKCS #12, and the first alias's private key and
 * certificate chain, plus the reason, are put into info. Only when all of that succeeds does the
 * dialog close and ask the controller to save the signed document under lastFile. Any exception
 * while loading shows the error and leaves the dialog open, so an entry can be corrected.
 */
package com.solvalio.viewer.dialogs.files;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.viewer.controller.DocumentController;
import com.solvalio.viewer.util.ViewerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Asks for what to sign the signature field with (a PKCS #12 key store and its password), the
 * reason, and the name of the signed copy in the last folder; OK signs and saves it there.
 */
public class SigningDialog extends Dialog {
	public SigningDialog(final SignatureField field, final SigningInformation info, final DocumentController controller,
			final File lastFile, String lastName, File docFile) {
		super(controller.getActivity());
		setTitle(LocalizedStrings.get("sign"));
		final EditText store = edit(LocalizedStrings.get("keystore"), null);
		final EditText password = edit(LocalizedStrings.get("password"), null);
		final EditText reason = edit(LocalizedStrings.get("reason"), null);
		final EditText name = edit(LocalizedStrings.get("filename"), lastName);
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Try-with-resources closes the key store file whether loading succeeds or throws.
				try (InputStream in = new FileInputStream(store.getText().toString())) {
					// The same password unlocks the store and the key inside it.
					char[] pass = password.getText().toString().toCharArray();
					KeyStore keys = KeyStore.getInstance("PKCS12");
					keys.load(in, pass);
					// Only the first alias is used, so a store holding several keys signs with
					// whichever one the enumeration yields first. An empty store throws
					// NoSuchElementException, which the catch below shows like any other error.
					String alias = keys.aliases().nextElement();
					info.setKey((PrivateKey) keys.getKey(alias, pass), keys.getCertificateChain(alias));
					info.setReason(reason.getText().toString());
				} catch (Exception e) {
					ViewerUtils.showError(controller.getActivity(), e);
					return;
				}
				// The dialog is dismissed before saveSigned, so it is already gone while the
				// controller saves.
				dismiss();
				controller.saveSigned(info, field, new File(lastFile, name.getText().toString()).getPath());
			}
		});
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(store);
		layout.addView(password);
		layout.addView(reason);
		layout.addView(name);
		layout.addView(ok);
		setContentView(layout);
	}

	/**
	 * Makes an edit box with the given hint and starting text. A null text leaves the box empty.
	 */
	private EditText edit(String hint, String text) {
		EditText edit = new EditText(getContext());
		edit.setHint(hint);
		edit.setText(text);
		return edit;
	}
}
