package com.solvalio.android.pdfViewer.content;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFValues;
import com.solvalio.android.util.GraphicsUtils;

/**
 * Utility class for building form XObjects from PDF streams.
 */
public class FormBuilder {

	public FormXObject build(PDFStream formDef, FontSet fonts,
			ResourceScope parentResources, RectF bbox) throws PDFException {
		Matrix matrix = new Matrix();
		
		if (formDef.getIgnoreCase("matrix") != null) {
			PDFArray mx = (PDFArray)formDef.getIgnoreCase("matrix");
			matrix.setValues(GraphicsUtils.toMatrixArray(
					PDFNumbers.toFloat(mx.get(0)),
					PDFNumbers.toFloat(mx.get(1)),
					PDFNumbers.toFloat(mx.get(2)),
					PDFNumbers.toFloat(mx.get(3)),
					PDFNumbers.toFloat(mx.get(4)),
					PDFNumbers.toFloat(mx.get(5))));
		}
		
		// Establish the resources for the form
		ResourceScope formResources = new ResourceScope(parentResources, (PDFDictionary)formDef.getIgnoreCase("Resources"));

		// Get the form bounding box
		RectF formBBox = PDFValues.toRect((PDFArray)formDef.getIgnoreCase("bbox"));
		
		// Create a default bounding box if the form doesn't define one 
		if (formBBox == null) {
			formBBox = bbox != null ? new RectF(0, 0, bbox.width(), bbox.height()) : new RectF();
		}
		
		RectF transformedBounds = new RectF(formBBox);
		matrix.mapRect(transformedBounds);
		
		if (bbox == null) {
			bbox = new RectF(transformedBounds);
		}
		
		// Build up the optional content membership if the form has one
		OptionalContentVisibility optContent = null;
		PDFDictionary ocDict = (PDFDictionary)formDef.get("OC");
		if (ocDict != null) {
			optContent = new OptionalContentVisibility(ocDict, fonts.getOptionalContent());
		}
		
		// Does the form define a transparency group?
		boolean transGroup = false;
		boolean knockout = false;
		PDFDictionary groupDict = (PDFDictionary)formDef.getIgnoreCase("Group");
		if (groupDict != null) {
			transGroup = true;
			knockout = PDFNumbers.toBoolean(groupDict.getIgnoreCase("K"), false);
		}
		
		// Construct a new form to hold this information
		return new FormXObject(formDef, fonts, formResources, bbox, formBBox, transformedBounds, optContent, matrix, transGroup, knockout);
	}

}
