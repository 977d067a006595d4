package com.solvalio.example;

import android.app.Activity;
import android.os.Bundle;

import com.solvalio.notes.QPDFNotesView;

/**
 * The viewer's example: an activity that shows a PDF in a QPDFNotesView, as an app using the
 * viewer does. The intent's data is the PDF file.
 */
public class ViewerExampleActivity extends Activity {
	private QPDFNotesView viewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewer = new QPDFNotesView(this);
		setContentView(viewer);
		viewer.getDocumentController().openFile(getIntent().getData().getPath());
	}

	public QPDFNotesView getViewer() {
		return viewer;
	}
}
