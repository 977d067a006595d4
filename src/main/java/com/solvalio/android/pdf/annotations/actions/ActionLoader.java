package com.solvalio.android.pdf.annotations.actions;

import java.util.Vector;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFNumber;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.android.pdfViewer.content.OptionalContentManager;

/**
 * Reads action dictionaries (/A, or an entry of /AA) into the actions that the viewer carries out.
 */
public class ActionLoader {
	/**
	 * Adds the action, then those chained after it with /Next, to the actions: GoTo (when the
	 * destinations find its page), URI, JavaScript, ResetForm, SubmitForm, Launch and GoToR; other
	 * kinds are skipped. True when one of them is JavaScript.
	 */
	public static boolean loadActions(PDFDictionary action, Vector actions, Destinations destinations, OptionalContentManager layers) throws PDFException {
		PDFName kind = (PDFName) action.get("S");
		boolean javaScript = kind != null && kind.matches("JavaScript");
		if (javaScript) {
			actions.add(new JSAction(text(action.get("JS"))));
		} else if (kind != null && kind.matches("GoTo")) {
			PDFPage page = destinations == null ? null : destinations.getPage(action.get("D"));
			if (page != null) {
				actions.add(new GotoPageAction(page));
			}
		} else if (kind != null && kind.matches("URI")) {
			actions.add(new URLAction(text(action.get("URI"))));
		} else if (kind != null && kind.matches("ResetForm")) {
			actions.add(new ResetForm());
		} else if (kind != null && kind.matches("SubmitForm")) {
			actions.add(new SubmitFormAction(fileName(action.get("F"))));
		} else if (kind != null && kind.matches("Launch")) {
			actions.add(new LaunchAction(fileName(action.get("F"))));
		} else if (kind != null && kind.matches("GoToR")) {
			PDFObject d = action.get("D");
			PDFObject page = d instanceof PDFArray ? ((PDFArray) d).get(0) : null;
			actions.add(new GotoPageRemoteAction(fileName(action.get("F")), page instanceof PDFNumber ? (int) ((PDFNumber) page).floatValue() : 0));
		}

		PDFObject next = action.get("Next");
		if (next instanceof PDFDictionary) {
			javaScript |= loadActions((PDFDictionary) next, actions, destinations, layers);
		} else if (next instanceof PDFArray) {
			for (int i = 0; i < ((PDFArray) next).size(); i++) {
				javaScript |= loadActions((PDFDictionary) ((PDFArray) next).get(i), actions, destinations, layers);
			}
		}
		return javaScript;
	}

	/**
	 * A text string, or the text of a stream (a script may be either).
	 */
	private static String text(PDFObject value) throws PDFException {
		return value instanceof PDFStream ? ((PDFStream) value).getText() : value == null ? null : value.getString();
	}

	/**
	 * A file specification: a string, or a dictionary with the name under /UF or /F.
	 */
	private static String fileName(PDFObject spec) throws PDFException {
		if (spec instanceof PDFDictionary) {
			PDFObject name = ((PDFDictionary) spec).get("UF");
			return text(name != null ? name : ((PDFDictionary) spec).get("F"));
		}
		return text(spec);
	}
}
