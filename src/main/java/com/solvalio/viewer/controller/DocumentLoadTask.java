/*
 * Loads a PDF off the UI thread and then shows it or reports why it could not be loaded.
 * onPreExecute shows an optional progress dialog and closes the previous document; doInBackground
 * opens the source and stores either the document or the failure in fields; onPostExecute, back on
 * the UI thread, reads those fields. When a start page was given, the scroll to it is posted after
 * the document is shown.
 */
package com.solvalio.viewer.controller;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.InputStreamPDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.util.Metrics;
import com.solvalio.viewer.util.ViewerUtils;

import java.io.InputStream;

public class DocumentLoadTask extends AsyncTask<Object, Void, Void>  {
	protected DocumentController mHandler;
	
	protected ProgressDialog m_Dialog;
	
	protected PDFDocument m_LoadedDoc; 
	 
	/**
	 * Set by doInBackground for any failure, errors included, and read on the UI thread in
	 * onPostExecute.
	 */
	protected Throwable m_Exception;
	
	/**
	 * Only set for out-of-memory errors; when present it takes priority over the exception in the
	 * report.
	 */
	protected String m_ExceptionMessage;
	
	/**
	 * A 1-based page number for scrollToPage, or -1 to leave the scroll position alone.
	 */
	private int startPage = -1;
	private Metrics callback = null;
	
	
	public DocumentLoadTask(int startPage, DocumentController mHandler)
	{
		super();
		this.startPage  = startPage;
		this.mHandler = mHandler;
		
	}
	
	public DocumentLoadTask(DocumentController mHandler)
	{
		super();
		this.mHandler = mHandler;	
	}
	
	/**
	 * source[0] must be a file path String or an InputStream; any other type returns with no
	 * document, which onPostExecute reports as a loading error.
	 */
	@Override
	protected Void doInBackground(Object... source) {
		try {
			
			
			PDFDocument pdf = null;
			
			if (source[0] instanceof String) {
				pdf = initDocument((String) source[0]);
			} else if (source[0] instanceof InputStream ) {
				pdf = mHandler.openDocument(new InputStreamPDFSource((InputStream) source[0]), mHandler, mHandler.getActivity());
			} else 
				return null;
			
			m_LoadedDoc = pdf;
			
		} catch (Throwable th) {
			// Set exception to be reported on post execute
			m_Exception = th;
			
			// Report out of memory errors specially.
			if (th instanceof OutOfMemoryError) {
				// The localized message is built here so the report needs no new allocation once
				// memory has run out.
				m_ExceptionMessage = LocalizedStrings.get("ranoutofmemory")+".";
			}
		}
		
		return null;
	}
	
	/**
	 * Opens a PDF document from a file path.
	 */
	protected PDFDocument initDocument(String fileSource) throws PDFException {

		//Create document in controller, which will return PDFDocument.
		return mHandler.openDocument(new FilePDFSource(fileSource), mHandler, mHandler.getActivity());
	}
	
	@Override
	protected void onPostExecute(Void result) {

		// Uses the same flag check as onPreExecute, which creates the dialog.
		if (mHandler.dialogsEnabled) {
			m_Dialog.dismiss();
		}
		
		try {
			// Handle exception (report).
			if (m_Exception != null || m_LoadedDoc == null) {

				// Report order: the out-of-memory message first, then the stored exception, then a
				// generic error when the load simply produced no document.
				if(!ViewerUtils.isEmpty(m_ExceptionMessage))
					ViewerUtils.showMessage(mHandler.getActivity(), m_ExceptionMessage);
				else if (m_Exception != null)
					ViewerUtils.showError(mHandler.getActivity(), m_Exception);
				else
					ViewerUtils.showMessage(mHandler.getActivity(), LocalizedStrings.get("errorloading")+".");

			} 
			else {

				//Create document, view, and page array for PDF
				if (callback == null) {
					
					mHandler.showDocument(m_LoadedDoc, -1);
					
					// The scroll is posted to the UI thread's queue so it runs after showDocument
					// returns, rather than while the new pages have no positions yet.
					if (startPage != -1)
						mHandler.getScrollView().post(new Runnable() {
						
							public void run() {
								mHandler.getPageSet().scrollToPage(startPage);
							}
						});
					else if (callback != null)
					{
						mHandler.getScrollView().post(new Runnable() {
						
						public void run() {
						mHandler.getPageSet().scrollToPage(callback.getCount());
								
							}
						});
					}	
					else
						return;
				}
				else
				{
					mHandler.showDocument(m_LoadedDoc, callback.getScale());
				}
			}		
			
			
		} 
		
		catch (Throwable th) {				
			// Failures while showing the document are logged and reported instead of reaching the
			// AsyncTask machinery.
			Log.e("", Log.getStackTraceString(th));
			// Report out of memory errors specially.
			if (th instanceof OutOfMemoryError) {
				ViewerUtils.showMessage(mHandler.getActivity(), LocalizedStrings.get("ranoutofmemory")+".");
			} else {
				ViewerUtils.showMessage(mHandler.getActivity(), th.getMessage());
			}
		}		
				
	}
	
	/**
	 * Runs on the UI thread before doInBackground, so the previous document is closed before the
	 * new one is opened.
	 */
	@Override
	protected void onPreExecute() {
		
		if (mHandler.dialogsEnabled) {
			m_Dialog = new ProgressDialog(mHandler.getActivity());
			m_Dialog.setMessage(LocalizedStrings.get("loadingdocument"));
			m_Dialog.setCancelable(false);
			m_Dialog.show();
		}

		//Close last document
		mHandler.closeDocument ();
	}	
	
}
