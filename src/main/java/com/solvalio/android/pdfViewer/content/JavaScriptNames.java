package com.solvalio.android.pdfViewer.content;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdfViewer.actions.JSAction;

import java.util.Hashtable;

/**
 * The list of JavaScript actions defined at the document level.
 */
public class JavaScriptNames {

	/**
	 * Construct a list of JavaScript names from the names dictionary passed.
	 * 
	 * @throws PDFException
	 */
	public JavaScriptNames(PDFDictionary namesDict) throws PDFException {
		// Prepare the list of actions
		javaScriptActions = new Hashtable();
		
		// And load the list of names
		loadNames(namesDict);
	}

	/**
	 * attempt to construct a JS action from the specified object
	 * 
	 * @throws PDFException
	 */
	private JSAction parseAction(PDFObject action) throws PDFException {
		if (action instanceof PDFDictionary) {
			PDFObject js = ((PDFDictionary) action).get("JS");
			if (js == null)
				return null;

			if (js instanceof PDFStream) {
				return new JSAction(((PDFStream) js).getText());
			} else if (js instanceof PDFString) {
				return new JSAction(js.getString());
			}
		}
		return null;
	}
	
	/**
	 * Load up this names array dictionary with the given PDF array entry
	 * 
	 * @param namesDict
	 * @throws PDFException 
	 */
	private void loadNames(PDFDictionary namesDict) throws PDFException {
		PDFArray kids = (PDFArray) namesDict.get("Kids");
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				PDFObject kid = kids.get(i);
				if (kid instanceof PDFDictionary) {
					loadNames((PDFDictionary) kid);
				}
			}
		}

		PDFArray namesAry = (PDFArray) namesDict.get("Names");
		if (namesAry == null) {
			return;
		}

		/**
		 * Read the javascript names. This array entry contains key-value pairs
		 * of name->action
		 */
		for (int i = 0; i < namesAry.size(); i += 2) {
			PDFString name = (PDFString) namesAry.get(i);
			JSAction action = parseAction(namesAry.get(i + 1));

			if (name == null || action == null) {
				continue;
			}
			
			javaScriptActions.put(name.getString(), action);
		}
	}

	
	public Hashtable getActions(){
		return javaScriptActions;
	}
	private Hashtable javaScriptActions;
}
