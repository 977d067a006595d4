/*
 * Drives a PDF viewer: it builds the zoomable scrolling layout inside the host viewer view; opens,
 * closes, saves, signs and reloads documents; tracks zoom; and turns document actions and change
 * events into view updates. The constructor calls initView, which builds the layout, creates the
 * helper controllers and registers them, along with this class, as document listeners.
 * showDocument must follow each successful open so that fit-width zoom is computed and listeners
 * are told. Saving runs in SaveTask on a background thread and reopens the result into the
 * existing page views. A password prompt blocks the loading thread until the UI dialog answers.
 */
package com.solvalio.viewer.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.PDFRenderHints;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.base.BaseAnnotation2;
import com.solvalio.android.pdf.annotations.base.InkAnnotation;
import com.solvalio.android.pdf.annotations.base.FreeTextBox;
import com.solvalio.android.pdf.annotations.base.PolygonAnnotation;
import com.solvalio.android.pdf.annotations.base.LinkAnnotation;
import com.solvalio.android.pdf.annotations.base.LineAnnotation;
import com.solvalio.android.pdf.annotations.base.TextAnnotation;
import com.solvalio.android.pdf.annotations.base.ButtonWidget;
import com.solvalio.android.pdf.annotations.base.WidgetAnnotation;
import com.solvalio.android.pdf.annotations.base.ListWidget;
import com.solvalio.android.pdf.annotations.base.PushButtonWidget;
import com.solvalio.android.pdf.annotations.base.ComboBoxWidget;
import com.solvalio.android.pdf.annotations.base.FileAttachmentAnnotation;
import com.solvalio.android.pdf.errors.PDFErrorHandling;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.FormContext;
import com.solvalio.android.pdf.form.field.FormSubmitter;
import com.solvalio.android.pdf.source.FilePDFSource;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.actions.GotoPageRemoteAction;
import com.solvalio.android.pdfViewer.actions.LaunchAction;
import com.solvalio.android.pdfViewer.actions.ResetForm;
import com.solvalio.android.pdfViewer.actions.SubmitFormAction;
import com.solvalio.android.pdfViewer.actions.URLAction;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.notes.dialogs.AnnotContextMenuDialog;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.notes.dialogs.properties.FreeTextDialog;
import com.solvalio.notes.dialogs.properties.HighlightDialog;
import com.solvalio.notes.dialogs.properties.InkDialog;
import com.solvalio.notes.dialogs.properties.LineDialog;
import com.solvalio.notes.dialogs.properties.NoteDialog;
import com.solvalio.notes.dialogs.properties.PopupDialog;
import com.solvalio.notes.dialogs.properties.ShapeDialog;
import com.solvalio.notes.dialogs.properties.SoundDialog;
import com.solvalio.notes.dialogs.properties.TextBoxDialog;
import com.solvalio.notes.dialogs2.AnnotDialogHandler;
import com.solvalio.notes.views.annotcomps.AnnotComponentStamp;
import com.solvalio.notes.views.annotcomps.ShapeComponent;
import com.solvalio.notes.views.annotcomps.widgets.ButtonComponent;
import com.solvalio.notes.views.annotcomps.widgets.DateTimeComponent;
import com.solvalio.notes.views.annotcomps.widgets.EditableFieldComponent;
import com.solvalio.notes.views.annotcomps.widgets.FormFieldComponent;
import com.solvalio.notes.views.annotcomps.widgets.InkComponent;
import com.solvalio.notes.views.annotcomps.widgets.LineAnnotComponent;
import com.solvalio.notes.views.annotcomps.widgets.MarkupComponent;
import com.solvalio.notes.views.annotcomps.widgets.PictureAnnotComponent;
import com.solvalio.notes.views.annotcomps.widgets.PolygonComponent;
import com.solvalio.notes.views.annotcomps.widgets.SoundComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.Location;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.util.PageRenderer;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.dialogs.files.OpenFileDialog;
import com.solvalio.viewer.dialogs.files.SaveAsDialog;
import com.solvalio.viewer.dialogs.files.SigningDialog;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.PageViewOverlay;
import com.solvalio.viewer.views.ScrollViewWrapper;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.annotcomps.popup.PopupNoteComponent;
import com.solvalio.viewer.views.zoom.ZoomScrollView;
import com.solvalio.viewer.views.zoom.ZoomableLinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Acts as the password source for opening documents, as a listener for its own open/save/zoom
 * events, as a listener for document content changes, and as the default page navigator for the
 * go-to-page dialog.
 */
public class DocumentController implements IPassword, DocumentListener, DocumentChangeListener, PageNavigator {

	/**
	 * Static, so every DocumentController shares one renderer, and each call to initControllers
	 * replaces it for all of them.
	 */
	protected static PageRenderer renderer;
	private ScrollViewWrapper scrollWrapper;
	private PDFDocument document = null;
	private float zoom;
	/**
	 * Built in initView in the order pageSet, toolController, renderer, this; each open, save and
	 * zoom change is broadcast to them in that order.
	 */
	protected Vector<DocumentListener> documentListeners;
	/**
	 * Created lazily by addDocumentChangeListener. Its members are added to every newly opened
	 * document, both in showDocument and after a reload in SaveTask, because each PDFDocument
	 * object keeps its own listener list.
	 */
	protected Vector<DocumentChangeListener> documentChangeListeners;
	/**
	 * Make sure each 'cannot edit' warning appears at most once per opened document;
	 * documentOpened resets both flags.
	 */
	private boolean drawWarningShown = false;
	private boolean noteWarningShown = false;
	protected QPDFViewerView viewerView;
	/**
	 * Handed between threads: deliverPassword writes it on the UI thread and getPasswords reads it
	 * on the loading thread, both while holding this object's monitor.
	 */
	private String passwordInput = "";
	private PageViewOverlay pageOverlay;
	ZoomScrollView scrollView;
	private LinearLayout contentLayout;
	private boolean notesMode;
	protected AnnotComponentManager formHandler;

	protected PageLayout pageSet;
	protected ToolController toolController;
	protected GestureTouchHandler drawingController;
	/**
	 * Zoom at which the widest page fills the viewer width; computeFitWidth recomputes it, and it
	 * is the target of toggleZoom and of configuration changes.
	 */
	private float fitWidthZoom;
	boolean dialogsEnabled = true;

	/**
	 * Saves the current document off the UI thread. Before execute, the caller may set the flatten
	 * flags, the full-overwrite flag or the signing pair. doInBackground flattens first and then
	 * picks one of three save modes. Any Throwable is stored in error and reported in
	 * onPostExecute on the UI thread, so nothing escapes the background thread.
	 */
	public class SaveTask extends AsyncTask<String, Void, Void> {

		private String savePath;
		private String originalPath;
		private SignatureField signatureField;
		private SigningInformation signingInfo;
		/**
		 * When set, every page's annotations are flattened before the save, and all pages are
		 * refreshed afterwards.
		 */
		public boolean m_FlattenAnnots = false;
		public boolean m_FlattenFields = false;
		private ProgressDialog progressDialog;
		/**
		 * When set, paths[0] serves as a temporary file that is written and then renamed over the
		 * document's own file.
		 */
		public boolean m_FullOverwrite = false;
		private Throwable error;

		/**
		 * Overridable factory for the source of the reopened file; here it reads from a plain file
		 * path.
		 */
		protected PDFSource initSource(String path) throws PDFException {
			return new FilePDFSource(path);
		}

		/**
		 * Records the target so onPostExecute reports and scans that path instead of the old
		 * source path.
		 */
		private void saveAndReopen(String path) throws IOException, PDFException {
			savePath = path;
			saveToPath(path);
			reloadDocument(path);
		}

		private void saveToPath(String path) throws IOException, PDFException {
			// Rendering is stopped before the document is written.
			renderer.stopRendering();

			// A signed save needs both the field and the signing information; if either is
			// missing, a plain copy is written.
			if (signingInfo != null && signatureField != null) {
				getDocument2().signDocument(signatureField, signingInfo, path);
			} else {
				getDocument2().saveCopy(path);
			}
		}

		/**
		 * Throws if the document has no backing file. Otherwise it writes to path, drops the open
		 * document, then renames path over the original. If the rename fails, the original is
		 * reopened before the exception, so the viewer is not left without a document.
		 */
		private void overwriteOriginal(String path) throws IOException, PDFException {
			File orgFile = getDocument2().getFile();

			if (orgFile == null) {
				throw new PDFException("error saving");
			} else {
				saveToPath(path);
				setDocument(null);
				if (!new File(path).renameTo(orgFile)) {
					reloadDocument(orgFile.getPath());
					throw new PDFException("error saving");
				}

				reloadDocument(orgFile.getPath());

			}
		}

		/**
		 * Detaches every page view from its page before the new document is opened, then attaches
		 * page i of the new document to view i. This assumes the reopened file has at least as
		 * many pages as there are page views.
		 */
		private void reloadDocument(String path) throws PDFException {
			setDocument(null);
			for (int i = 0; i < getPageSet().getPageCount2(); ++i) {
				getPageSet().getPageView(i).setPage(null);
			}

			// The controller itself is passed as the IPassword, so an encrypted file prompts again
			// through getPasswords.
			PDFDocument doc = openDocument(initSource(path), DocumentController.this, getActivity());
			setDocument(doc);
			// A local copy of the field is taken so the null check and the loop use the same
			// vector.
			Vector<DocumentChangeListener> changeListeners = documentChangeListeners;
			if (changeListeners != null) {
				for (DocumentChangeListener listener : changeListeners) {
					doc.addDocumentListener(listener);
				}
			}
			for (int i = 0; i < getPageSet().getPageCount2(); ++i) {
				getPageSet().getPageView(i).setPage(doc.getPage(i));
			}

			// postInvalidate is used because this runs on the background thread; it redraws so the
			// new signature appears.
			if (signatureField != null && signingInfo != null) {
				scrollView.postInvalidate();
			}

		}

		@Override
		protected Void doInBackground(String... paths) {
			try {
				if (m_FlattenFields) {
					getDocument2().flattenFields(false, false);
				}

				if (m_FlattenAnnots) {
					for (int i = 0; i < getDocument2().getPageCount(); ++i) {
						getDocument2().getPage(i).flattenAnnotations(true);
					}
				}

				// Full overwrite is checked first, so it wins even when a target path is also
				// given.
				if (m_FullOverwrite) {
					overwriteOriginal(paths[0]);
				} else if (paths.length > 0 && !PDFNumbers.isEmpty(paths[0])) {
					saveAndReopen(paths[0]);
				} else {
					getDocument2().saveDocument();
				}

				if (m_FlattenAnnots || m_FlattenFields) {
					renderer.refreshAll();
				}
			} catch (Throwable e) {
				error = e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The dialog may already be gone, for example if the activity was torn down, so a
			// failure to dismiss is ignored.
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {

			}

			if (error == null) {
				// After a save-as, savePath holds the new file; after an in-place save it stays
				// empty and the source name is shown instead.
				if (!PDFNumbers.isEmpty(savePath)) {
					ViewerUtils.showMessage(getActivity(),
							LocalizedStrings.get("savedas") + ": " + savePath);
				} else {
					ViewerUtils
							.showMessage(getActivity(),
									LocalizedStrings.get("savedas") + ": " + getDocument2().getPDFSource().getName());
				}

				// Tells the system to scan the saved file.
				String scanPath = savePath == null ? getDocument2().getPDFSource().getPath() : savePath;
				MediaScannerConnection.scanFile(getActivity(), new String[] { scanPath }, null, null);

				// Listeners receive the path captured in onPreExecute, that is, the path before
				// any save-as or reload changed the source.
				for (DocumentListener documentListener : documentListeners) {
					documentListener.documentSaved(originalPath);
				}

			} else {
				ViewerUtils.showError(getActivity(), error);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It captures the pre-save path and
			// clears the annotation selection, and a non-cancelable progress dialog blocks input
			// until onPostExecute.
			originalPath = getDocument2().getPDFSource().getPath();
			viewerView.clearAnnotationSelection();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(LocalizedStrings.get("savingdocument"));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Offers only files with the pdf extension. The chosen file is opened when the dialog is
	 * dismissed, so dismissing without a selection does nothing.
	 */
	public void openFileDialog() {
		Vector<String> extensions = new Vector<String>();
		extensions.add("pdf");

		final OpenFileDialog dialog = new OpenFileDialog(getActivity(),
				extensions);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialogInt) {
				String selectedFile = dialog.getSelectedFile();
				if (!ViewerUtils.isEmpty(selectedFile)) {
					openFile(selectedFile);
				}

			}
		});
		dialog.show();
	}

	/**
	 * The scroll offset and zoom are captured before the relayout because the posted runnable runs
	 * after the view takes its new size. It then always resets to fit width and scales the offset
	 * by the zoom ratio: with scrollY 1000 and a zoom change from 2.0 to 1.0, it scrolls to 500.
	 */
	public void handleConfigurationChange(Configuration newConfig) {

		// Recompute fit zooms and adjust zoom if necessary
		if (getDocument2() != null) {
			final int scrollY = getScrollView().getScrollY();
			final float startZoom = zoom;

			viewerView.requestLayout();
			// this will run just after the viewer view's layout pass.

			viewerView.post(new Runnable() {

				@Override
				public void run() {
					computeFitWidth();
					setZoomAndCenter(fitWidthZoom, null);

					getScrollView().scrollTo(0,
							(int) (scrollY * zoom / startZoom));
				}
			});

		}
	}

	public Activity getActivity() {
		return viewerView.getActivity();
	}

	protected PDFDocument createEmptyDocument() throws PDFException {
		return new PDFDocument();
	}

	/**
	 * Overridable so subclasses can open documents differently; the IPassword is asked for
	 * passwords when the source needs them.
	 */
	protected PDFDocument openDocument(PDFSource source, IPassword password,
			Activity a) throws PDFException {
		return new PDFDocument(source, password, a);
	}

	/**
	 * Casts the viewer view to QPDFNotesView, so this is only valid when the host view is of that
	 * type.
	 */
	public AnnotContextMenuDialog createContextMenu(AnnotComponent a) {
		AnnotContextMenuDialog d = new AnnotContextMenuDialog(
				(QPDFNotesView) viewerView, a);
		d.setOwnerActivity(viewerView.getActivity());
		return d;
	}

	/**
	 * Picks the properties dialog by the annotation's runtime type; the first matching instanceof
	 * wins, so branch order matters for related types. Types not listed, such as widgets, give
	 * null, meaning no properties dialog.
	 */
	public AnnotationPropsDialog createPropsDialog(AnnotComponent component,
			boolean isNew) {

		Annotation a = component.getAnnot();
		if (a instanceof FreeTextBox) {
			return new NoteDialog(getActivity(), component, isNew);
		} else if (a instanceof com.solvalio.android.pdf.annotations.base.SquareAnnotation) {
			return new ShapeDialog(getActivity(), component, isNew);
		} else if (a instanceof LineAnnotation) {
			return new TextBoxDialog(getActivity(), component, isNew);
		} else if (a instanceof PolygonAnnotation) {
			// Polygon annotations get a different dialog depending on whether their outline is
			// closed.
			if (((PolygonAnnotation) a).isClosed()) {
				return new FreeTextDialog(getActivity(), component, isNew);
			} else {
				return new LineDialog(getActivity(), component, isNew);
			}
		} else if (a instanceof TextAnnotation) {
			return new PopupDialog(getActivity(), component, isNew);
		} else if (a instanceof InkAnnotation) {
			return new InkDialog(getActivity(), component, isNew);
		} else if (a instanceof com.solvalio.android.pdf.annotations.base.MarkupAnnotation) {
			return new HighlightDialog(getActivity(), component, isNew);
		} else if (a instanceof FileAttachmentAnnotation) {
			return new SoundDialog(getActivity(), component, isNew);
		}
		return null;
	}

	/**
	 * The current file is passed to the dialog only when the source is a FilePDFSource; for other
	 * sources it receives null.
	 */
	protected SigningDialog createSigningDialog(SignatureField field,
			SigningInformation signingInfo, File lastFile, String lastName) {
		File file = null;
		if (getDocument2().getPDFSource() instanceof FilePDFSource) {
			file = new File(getDocument2().getPDFSource().getPath());
		}

		return new SigningDialog(field, signingInfo, this, lastFile, lastName,
				file);
	}

	/**
	 * allow control of component construction
	 */
	public AnnotComponent createComponent(Annotation a, View pageV) {
		AnnotComponent component = null;
		if (!a.isHidden()) {
			if (a instanceof LinkAnnotation) {
				component = new LinkComponent((BaseAnnotation2) a,
						(PDFPageView) pageV);
			} else if (isNotesMode()) {
				component = createNotesComponent((BaseAnnotation2) a,
						(PDFPageView) pageV);
			} else {
				component = createViewComponent((BaseAnnotation2) a,
						(PDFPageView) pageV);
			}
		}

		return component;
	}

	/**
	 * In notes mode, widgets need field-edit permission and other annotations need annotation-edit
	 * permission on the page's document. Without it, a one-time warning is shown and null is
	 * returned. Types that match no branch also give null, so no component is placed for them.
	 */
	private AnnotComponent createNotesComponent(BaseAnnotation2 a, PDFPageView pageV) {
		if (a instanceof WidgetAnnotation) {
			// A ButtonWidget whose field is cast to TextField2 and has rich text gets a
			// FormFieldComponent, checked before the permission test.
			if ((a instanceof ButtonWidget)
					&& ((com.solvalio.android.pdf.form.field.TextField2) ((ButtonWidget) a).getField())
							.getRichText() != null) {

				return new FormFieldComponent(a, pageV);
			} else if (ViewerUtils.canEditFields(pageV.getPage().getDocument())) {
				if (a instanceof com.solvalio.android.pdf.annotations.DateTimeWidget) {
					return new DateTimeComponent(a, pageV);
				} else if ((a instanceof com.solvalio.android.pdf.annotations.base.TextWidget)
						|| (a instanceof ListWidget)) {
					return new ButtonComponent(a, pageV);
				} else if (a instanceof PushButtonWidget) {
					return new InkComponent(a, pageV);
				} else if (a instanceof ComboBoxWidget) {
					return new EditableFieldComponent(a, pageV);
				} else if (a instanceof ButtonWidget) {
					return new MarkupComponent(a, pageV);
				}
			} else {
				// The flag limits the warning to the first denied widget of the current document
				// rather than one per widget.
				if (!noteWarningShown) {
					ViewerUtils.showCannotEditFields(viewerView.getActivity());
					noteWarningShown = true;
				}

				return null;
			}
		} else {
			if (ViewerUtils.canEditAnnotations(pageV.getPage().getDocument())) {
				if (a instanceof LineAnnotation) {
					return new LineAnnotComponent(a, pageV);
				} else if (a instanceof InkAnnotation) {
					return new PolygonComponent(a, pageV);
				} else if (a instanceof FreeTextBox) {
					return new ShapeComponent(a, pageV);
				} else if (a instanceof com.solvalio.android.pdf.annotations.base.SquareAnnotation) {
					return new ShapeComponent(a, pageV);
				} else if (a instanceof com.solvalio.android.pdf.annotations.base.MarkupAnnotation) {
					return new ShapeComponent(a, pageV);
				} else if (a instanceof PolygonAnnotation) {
					return new ShapeComponent(a, pageV);
				} else if (a instanceof com.solvalio.android.pdf.annotations.base.StampAnnotation) {
					return new AnnotComponentStamp(a, pageV);
				} else if (a instanceof TextAnnotation) {
					return new PictureAnnotComponent(a, pageV);
				} else if (a instanceof FileAttachmentAnnotation) {
					return new SoundComponent(a, pageV);
				}
			} else {
				if (!drawWarningShown) {

					ViewerUtils.showCannotEditAnnotations(viewerView.getActivity());
					drawWarningShown = true;
				}

				return null;
			}
		}

		return null;
	}

	/**
	 * In viewing mode, text annotations get a popup note, widgets get no component at all, and
	 * everything else gets the generic component.
	 */
	private AnnotComponent createViewComponent(BaseAnnotation2 a,
			PDFPageView pageV) {

		if (a instanceof TextAnnotation) {
			return new PopupNoteComponent(a, pageV);
		} else if (a instanceof WidgetAnnotation) {
			return null;
		} else {
			return new AnnotComponent(a, pageV);
		}
	}

	/**
	 * Paths starting with '/' are resolved under the external storage directory, and other paths
	 * against the current file's folder. A relative path yields null when the document has no
	 * backing file, and so does any path that resolveInside rejects.
	 */
	private File resolveFile(String path) {
		File file = null;
		if (path.startsWith("/")) {
			String extDir = ViewerUtils.getExternalDir().getAbsolutePath();
			file = resolveInside(extDir, path);
		} else {
			if (getDocument2().getFile() != null) {
				String parent = getDocument2().getFile().getParent();
				file = resolveInside(parent, path);
			}
		}
		return file;
	}

	/**
	 * Both sides are compared in canonical form, so '..' segments and symbolic links are resolved
	 * first. With base /sdcard/docs, 'a/b.pdf' is accepted, while '../x.pdf' resolves to
	 * /sdcard/x.pdf, which is outside the base, and gives null. Canonicalisation errors also give
	 * null.
	 */
	private static File resolveInside(String base, String path) {
		File file = new File(base + "/" + path);
		try {
			String baseDir = new File(String.valueOf(base)).getCanonicalPath();
			// A trailing separator is appended so that a sibling such as /sdcard/docs2 does not
			// pass the prefix test for /sdcard/docs.
			String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
			String target = file.getCanonicalPath();
			if (!target.equals(baseDir) && !target.startsWith(prefix)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return file;
	}

	public void zoomIn(PointF p) {
		zoomAround(p, 1.5f);
	}

	public void zoomOut(PointF p) {
		zoomAround(p, 0.75f);
	}

	/**
	 * Multiplies the zoom by deltaZoom, capping it at getPageMargin when zooming in and flooring
	 * it at getPageSpacing when zooming out, then scrolls so the chosen point stays put. With no
	 * document or a delta of 1 only the buttons are updated.
	 */
	private void zoomAround(PointF p, float deltaZoom) {
		float newZoom = deltaZoom * zoom;
		if (getDocument2() != null && deltaZoom != 1) {
			if (deltaZoom > 1 && newZoom > getPageSet().getPageMargin()) {
				newZoom = getPageSet().getPageMargin();
			}

			if (deltaZoom < 1 && newZoom < getPageSet().getPageSpacing()) {
				newZoom = getPageSet().getPageSpacing();
			}

			// only reposition if the zoom actually changed
			if (newZoom != zoom) {
				float factor = newZoom / zoom;
				PointF scrollTarget = null;
				// Without a touch point, the centre of the viewer is kept centred. Example:
				// scrollX 100, width 400, factor 1.25 gives (100 + 200) * 1.25 - 200 = 175. Width
				// and height are ints, so the halves use integer division.
				if (p == null) {
					float targetX = (getScrollView().getScrollX() + viewerView
							.getWidth() / 2)
							* factor
							- (viewerView.getWidth() / 2);
					float targetY = (getScrollView().getScrollY() + viewerView
							.getHeight() / 2)
							* factor
							- (viewerView.getHeight() / 2);

					scrollTarget = new PointF(targetX, targetY);
				} else {
					// With a touch point, the content under it is scaled and then placed at the
					// viewer centre, not kept under the finger.
					float targetX = (getScrollView().getScrollX() + p.x)
							* factor - (viewerView.getWidth() / 2);
					float targetY = (getScrollView().getScrollY() + p.y)
							* factor - (viewerView.getHeight() / 2);

					scrollTarget = new PointF(targetX, targetY);
				}

				setZoomAndCenter(newZoom, scrollTarget);
			}
		}

		updateZoomButtons();
	}

	/**
	 * Stores the zoom and broadcasts it to every document listener; it does not scroll or update
	 * the zoom buttons.
	 */
	public void setZoom(float newZoom) {
		zoom = newZoom;

		// Notify Document Listeners
		for (DocumentListener doc : documentListeners) {
			doc.zoomChanged(zoom);
		}
	}

	public void setZoomAndCenter(float newZoom, PointF scrollTarget) {
		setZoom(newZoom);

		if (scrollTarget != null) {
			// Clamping is turned off only for this scroll so the target is applied as computed,
			// then turned back on for normal scrolling.
			getScrollView().setShouldClamp(false);
			getScrollView()
					.scrollToOnZoom((int) scrollTarget.x, (int) scrollTarget.y);
			getScrollView().setShouldClamp(true);
		}
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Switches between fit width and 2.0. The target is divided by the current zoom because
	 * zoomAround multiplies it back: at zoom 1.2 with fit 1.2 the delta is 2.0 / 1.2, giving 2.0
	 * before any cap. At zoom 3.0 it returns to fit width.
	 */
	public void toggleZoom(PointF p) {
		float deltaZoom = (zoom == fitWidthZoom) ? 2.0f : fitWidthZoom;
		deltaZoom /= zoom;
		zoomAround(p, deltaZoom);
	}

	public ZoomScrollView getScrollView() {
		return scrollView;
	}

	public boolean isNotesMode() {
		return notesMode;
	}

	public void addDocumentChangeListener(DocumentChangeListener listener) {
		if (documentChangeListeners == null) {
			documentChangeListeners = new Vector<DocumentChangeListener>();
		}

		documentChangeListeners.add(listener);
	}

	/**
	 * A page of -1 is ignored. fitType 4 with a positive zoom sets that zoom; 1 or 3 uses
	 * fit-height; 2 uses fit-width; anything else keeps the current zoom before scrolling to (x,
	 * y) on the page.
	 */
	public void gotoPage(int page, int x, int y, int fitType, float zoom) {
		if (page != -1) {
			if (fitType == 4 && zoom > 0) {
				setZoom(zoom);
			} else if (fitType == 1 || fitType == 3) {
				setZoom(getFitHeightZoom());
			} else if (fitType == 2) {
				setZoom(fitWidthZoom);
			}
			getPageSet().scrollToFraction(page, x, y);
		}
	}

	/**
	 * A save to the document's own path passes null, which SaveTask treats as an in-place save;
	 * any other path becomes a save-as followed by a reopen of the new file.
	 */
	public void saveDocument2(String path) {
		String savePath = null;
		if (!PDFNumbers.equalsExact(getDocument2().getPDFSource().getPath(),
				path)) {
			savePath = path;
		}

		SaveTask task = new SaveTask();
		task.execute(savePath);
	}

	/**
	 * The open document is closed first. The new empty document gets one 612 by 792 page and is
	 * marked unmodified so the fresh page does not count as an edit. A startZoom of -1 fits it to
	 * width.
	 */
	public void openBlankDocument() {
		try {
			closeDocument();
			PDFDocument doc = createEmptyDocument();
			doc.appendNewPage(612, 792);
			doc.setIsDocumentModified(false);
			showDocument(doc, -1);
		} catch (PDFException ex) {
			ViewerUtils.showError(getActivity(), ex);
		}
	}

	/**
	 * Loading runs in DocumentLoadTask with this controller as its target; the page number is
	 * handed to the task.
	 */
	public void openFileAtPage(String fileName, int pageNum) {
		DocumentLoadTask task = new DocumentLoadTask(pageNum, this);
		task.execute(fileName);

	}

	public void openFile(String filePath) {
		DocumentLoadTask task = new DocumentLoadTask(this);
		task.execute(filePath);
	}

	/**
	 * Returns an inverse of the zoom value.
	 */
	public float getInverseZoom() {
		// zoom 2.0 gives 0.5; a zoom of 0 gives infinity, since this is float division.
		return 1.0f / zoom;
	}

	/**
	 * This method must be called after a document is opened successfully. It
	 * sets up all required objects and settings.
	 * 
	 * @param startZoom
	 *            specify the zoom at which to start the viewer. If -1 or 0 is
	 *            used then the document is fit to window width.
	 */
	public void showDocument(PDFDocument doc, float startZoom) {
		// The zoom field is set directly rather than through setZoom, so listeners are not sent
		// zoomChanged here; they get documentOpened instead.
		setDocument(doc);
		if (documentChangeListeners != null) {
			for (DocumentChangeListener documentChangeListener : documentChangeListeners) {
				doc.addDocumentListener(documentChangeListener);
			}
		}
		// Fit to window width
		computeFitWidth();

		// Both -1 and 0 mean fit to width.
		if (startZoom == -1 || startZoom == 0) {
			zoom = fitWidthZoom;
		} else {
			zoom = startZoom;
		}

		pageSet.updatePageLabel(1);
		// Notify Document Listeners
		for (DocumentListener documentListener : documentListeners) {
			documentListener.documentOpened();
		}

		updateZoomButtons();
	}

	/**
	 * Uses the widest page so every page fits. Example: a 1080-pixel-wide view and a widest page
	 * of 612 give about 1.76; with a left toolbar 60 wide, 960 / 612 gives about 1.57. Does
	 * nothing when no document is open, and a result of 0 becomes 1.
	 */
	public void computeFitWidth() {
		PDFDocument doc = getDocument2();

		if (doc != null) {
			float w = doc.getPage(0).getDisplayWidth();
			int numPages = doc.getPageCount();
			if (numPages > 1) {
				for (int i = 1; i < numPages; i++) {
					w = Math.max(w, doc.getPage(i).getDisplayWidth());
				}
			}

			float fitWidth = viewerView.getWidth();

			// Leave room for a toolbar placed on the left side.
			if (getActivity() != null) {
				if (viewerView.getToolbarLocation() == Location.LEFT) {
					// Twice the toolbar width is removed, leaving space on both sides so the page
					// stays centred.
					fitWidth -= viewerView.getToolbar().getWidth() * 2;
				}
			}

			fitWidthZoom = fitWidth / w;

			if (fitWidthZoom == 0) {
				fitWidthZoom = 1;
			}

		}
	}

	public float getFitZoom() {
		return fitWidthZoom;
	}

	public RelativeLayout getRootLayout() {
		return viewerView;
	}

	/**
	 * Turns both gesture handling and scrolling on or off together.
	 */
	public void setInteractive(boolean active) {
		drawingController.setActive(active);
		scrollView.setCanScroll(active);
	}

	public PageViewOverlay getPageOverlay() {
		return pageOverlay;
	}

	public void setPageOverlay(PageViewOverlay pageOverlay) {
		this.pageOverlay = pageOverlay;
	}

	public DocumentController(QPDFViewerView viewerView, boolean notesMode) {
		this.viewerView = viewerView;
		this.notesMode = notesMode;
		initView();
	}

	/**
	 * Mirrors computeFitWidth using the tallest page and the viewer height, without the toolbar
	 * adjustment or zero guard; a document must be open.
	 */
	private float getFitHeightZoom() {
		float h;
		PDFDocument doc = getDocument2();
		h = doc.getPage(0).getDisplayHeight();
		int numPages = doc.getPageCount();
		if (numPages > 1) {
			for (int i = 1; i < numPages; i++) {
				h = Math.max(h, doc.getPage(i).getDisplayHeight());
			}
		}

		float fit = viewerView.getHeight();

		return fit / h;
	}

	public void prepareView(PDFPageView pageView) {
		renderer.preparePageView(pageView);
	}

	public void setDrawingTool(AnnotDrawingTool drawingTool) {
		drawingController.setDrawingTool(drawingTool);
	}

	public void setDialogsEnabled(boolean dialogsEnabled) {
		this.dialogsEnabled = dialogsEnabled;
	}

	/**
	 * Called from initView after buildLayout. Each helper receives this controller, and the
	 * renderer replaces the shared static instance.
	 */
	protected void initControllers() {
		toolController = new ToolController(this);
		drawingController = new GestureTouchHandler(this);
		pageSet = new ContinuousPageLayout(this);
		formHandler = new AnnotComponentManager(this);
		renderer = new PageRenderer(this);
	}

	/**
	 * Signing into the file that is currently open is refused with a message; otherwise SaveTask
	 * signs into fileName and reopens the signed copy.
	 */
	public void saveSigned(SigningInformation signingInfo,
			SignatureField signatureField, String fileName) {

		if (PDFNumbers.equalsExact(getDocument2().getPDFSource()
				.getPath(), fileName)) {
			ViewerUtils
					.showMessage(getActivity(),
							LocalizedStrings.get("CannotSaveSignedDocument"));
		} else {
			SaveTask task = new SaveTask();
			task.signatureField = signatureField;
			task.signingInfo = signingInfo;
			task.execute(fileName);
		}

	}

	/**
	 * Suggests a name derived from the current one: 'report.pdf' becomes 'report_signed.pdf', an
	 * empty name becomes 'signed.pdf', and a name without a .pdf suffix is kept unchanged. The
	 * folder is the parent of the source path, but only when that file exists.
	 */
	public void showSignDialog(SignatureField sf, SigningInformation info) {
		String name = getDocument2().getPDFSource()
				.getName();
		String directory = getDocument2().getPDFSource()
				.getPath();

		File dir = null;
		if (!PDFNumbers.isEmpty(directory)) {
			File dirF = new File(directory);
			if (dirF.exists()) {
				dir = dirF.getParentFile();
			}
		}

		String lastName;
		if (PDFNumbers.isEmpty(name)) {
			lastName = "signed.pdf";
		} else if (name.endsWith(".pdf")) {
			lastName = name.substring(0, name.length() - 4) + "_signed.pdf";
		} else {
			lastName = name;
		}

		SigningDialog dialog = createSigningDialog(sf, info, dir, lastName);
		dialog.show();
	}

	/**
	 * Returns null with no document, and also when the source cannot be saved, in which case it
	 * goes straight to Save As. Otherwise it shows and returns a two-button dialog.
	 */
	public AlertDialog showSaveOptions() {
		if (getDocument2() == null) {
			return null;
		}

		if (!getDocument2().getPDFSource().canSave()) {
			showSaveAs();
			return null;
		}

		AlertDialog.Builder builder;
		AlertDialog alert;

		builder = new AlertDialog.Builder(viewerView.getContext());
		builder.setMessage(getDocumentName());
		builder.setCancelable(false);

		builder.setPositiveButton(LocalizedStrings.get("save"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A null path never equals a real source path, so this always becomes an
						// in-place save.
						saveDocument2(null);
					}
				});

		builder.setNegativeButton(LocalizedStrings.get("saveas"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showSaveAs();
					}
				});

		alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();

		return alert;
	}

	protected CharSequence getDocumentName() {
		return getDocument2().getPDFSource().getName();
	}

	/**
	 * Like showSignDialog, the folder is offered only when the source path points to an existing
	 * file; the name is passed through unchanged.
	 */
	public void showSaveAs() {
		String name = getDocument2().getPDFSource()
				.getName();
		String directory = getDocument2().getPDFSource()
				.getPath();

		File dir = null;
		if (!PDFNumbers.isEmpty(directory)) {
			File dirF = new File(directory);
			if (dirF.exists()) {
				dir = dirF.getParentFile();
			}
		}

		showSaveDialog(dir, name);
	}

	protected void showSaveDialog(File lastDir, String name) {
		SaveAsDialog saveDlg = new SaveAsDialog(this, lastDir, name);
		saveDlg.show();
	}

	public void showGoToPageDialog() {
		showPageJumpDialog(this);
	}

	/**
	 * Does nothing without a document. The field starts with the current page number selected.
	 * Input that fails to parse is ignored, leaving the dialog to close without navigating.
	 */
	public void showPageJumpDialog(final PageNavigator navigator) {

		if (getDocument2() != null) {
			AlertDialog.Builder builder;
			final AlertDialog alert;
			builder = new AlertDialog.Builder(getActivity());

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setImeOptions(EditorInfo.IME_ACTION_GO);

			input.setText("" + getCurrentPage());
			input.selectAll();

			builder.setView(input);

			builder.setTitle(null);
			builder.setMessage(LocalizedStrings.get("enterpagenumber") + ": ");
			builder.setIcon(null);

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Editable e = input.getText();
							if (e != null && e.toString() != null
									&& !e.toString().equals("")) {
								try {
									int pageNumber = Integer.parseInt(e
											.toString());
									// Out-of-range numbers are clamped into 1..page count: 0
									// becomes 1, and 999 in a 10-page document becomes 10.
									if (pageNumber < 1) {
										pageNumber = 1;
									} else if (pageNumber > getDocument2()
											.getPageCount()) {
										pageNumber = getDocument2()
												.getPageCount();
									}
									navigator.goToPage(pageNumber);
								} catch (Exception ex) {

								}
							}
						}
					});

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			alert = builder.show();
			alert.setCanceledOnTouchOutside(true);

			// Handles the keyboard's Go key; returning true consumes the event, which also
			// dismisses the keyboard.
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView view, int actionID,
						KeyEvent event) {
					Editable e = input.getText();

					if (actionID == EditorInfo.IME_ACTION_GO && e != null
							&& e.toString() != null
							&& !e.toString().equals("")) {
						try {
							int pageNumber = Integer.parseInt(e.toString());
							navigator.goToPage(pageNumber);
							alert.dismiss();
						} catch (Exception ex) {

						}

						// consume the event and cause keyboard to be auto
						// dismissed.
						return true;
					} else {
						return false;
					}

				}
			});

			// Show the keyboard once the input field is attached.
			input.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, 0, null);
				}
			});

		}
	}

	/**
	 * Order matters: tools are told first, then the selection, pages and tools are cleared. The
	 * renderer is reset with the old document before the field is nulled.
	 */
	public void closeDocument() {
		notifyBeforeLoad();
		this.viewerView.clearAnnotationSelection();
		getPageSet().clearPages();
		getToolController().clearDoc();

		renderer.resetDocument(getDocument2());

		// Child 0 is the scroll view added in buildLayout; anything added after it is removed.
		while (getScrollWrapper().getChildCount() > 1) {
			getScrollWrapper().removeView(getScrollWrapper().getChildAt(1));
		}

		setDocument((PDFDocument) null);
		pageSet.updatePageLabel(0);

		if (viewerView instanceof AnnotDialogHandler) {
			((AnnotDialogHandler) viewerView).clearDrawingTool();
		}
	}

	protected void notifyBeforeLoad() {
		toolController.beforeDocumentLoad();
	}

	@Override
	public synchronized String[] getPasswords() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				final AlertDialog alert;
				builder = new AlertDialog.Builder(getActivity());

				final EditText input = new EditText(getActivity());
				input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				input.setTransformationMethod(new PasswordTransformationMethod());
				builder.setView(input);

				builder.setTitle(LocalizedStrings.get("encrypteddocument"));
				builder.setMessage(LocalizedStrings.get("pleaseenterpassword") + ": ");
				builder.setIcon(null);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						deliverPassword("");
					}
				});

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Editable e = input.getText();
								if (e != null && e.toString() != null) {
									deliverPassword(e.toString());
								} else {
									deliverPassword("");
								}
							}
						});

				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deliverPassword("");
							}
						});
				alert = builder.show();
				alert.setCanceledOnTouchOutside(true);

			}
		});

		try {
			// wait releases the monitor, letting deliverPassword enter it from the UI thread.
			this.wait();
		} catch (InterruptedException e) {
			ViewerUtils.showError(getActivity(), e);
		}
		// Always exactly one candidate: whatever the dialog delivered, possibly empty.
		String[] holder = new String[1];
		holder[0] = passwordInput;
		return holder;
	}

	/**
	 * Synchronized so the write is visible to the waiting thread and notify is legal.
	 */
	private synchronized void deliverPassword(String password) {
		passwordInput = password;
		notify();
	}

	@Override
	public void documentChanged(DocumentEvent arg0) {
		if (arg0.getEventType() == 10) {
			// annotation removed
			pageSet.getPageView(arg0.getPageIndex()).annotDeleted(
					(Annotation) arg0.getObject());
		} else if (arg0.getEventType() == 8) {
			// annotation added
			pageSet.getPageView(arg0.getPageIndex()).annotAdded(
					(BaseAnnotation2) arg0.getObject());
		} else if (arg0.getEventType() == 4) {
			// page removed
			pageSet.removePageView(arg0.getPageIndex());
			// After a page removal the renderer is reset and every remaining view's tiles are
			// cleared so they are drawn again.
			renderer.resetDocument(getDocument2());
			for (int i = 0; i < pageSet.getPageCount2(); i++) {
				pageSet.getPageView(i).clearTiles();
			}
		} else if (arg0.getEventType() == 17) {
			// form widget changed: repaint its area
			BaseAnnotation2 changedWidget = (WidgetAnnotation) arg0.getObject();

			// The widget rectangle is converted to page-view coordinates, offset by the page
			// view's position into content coordinates, then grown by 5 pixels on each side.
			// Example: a view rect (10,10,50,30) on a page view at (20,800) becomes
			// (30,810,70,830), then (25,805,75,835).
			RectF bounds = new RectF(changedWidget.getRectangle());

			ViewerUtils.pageToViewRect(bounds, changedWidget.getPage(),
					viewerView);

			PDFPageView v = viewerView.getPageView(changedWidget.getPage());
			bounds.offset(v.getLeft(), v.getTop());
			bounds.set(bounds.left - 5, bounds.top - 5, bounds.right + 5,
					bounds.bottom + 5);

			renderer.refreshArea(ViewerUtils.toRect(bounds), v);

		}
	}

	public ToolController getToolController() {
		return toolController;
	}

	public PDFDocument getDocument2() {
		return document;
	}

	public void setDocument(PDFDocument document) {
		this.document = document;
	}

	public int getCurrentPage() {
		return pageSet.getPageNumber();
	}

	public PageRenderer getRenderer() {
		return renderer;
	}

	public ScrollViewWrapper getScrollWrapper() {
		return scrollWrapper;
	}

	/**
	 * Order matters: buildLayout creates scrollView and contentLayout, which are used next;
	 * initControllers must precede the touch-listener setup because it creates drawingController.
	 */
	protected void initView() {
		buildLayout();
		PDFErrorHandling.setUseSubstituteFont(true);
		PDFRenderHints.setHighlightFields(true);

		scrollView.setViewer(this);

		initControllers();

		// Setup event controller
		viewerView.setOnTouchListener(drawingController);
		contentLayout.setOnTouchListener(drawingController);

		// Setup event propagation
		documentListeners = new Vector<DocumentListener>();
		documentListeners.add(pageSet);
		documentListeners.add(toolController);
		documentListeners.add(renderer);
		documentListeners.add(this);

		// Add listeners of DocumentModifiedEvents
		addDocumentChangeListener(this);
	}

	/**
	 * The nesting is content layout inside the zoomable scroll view, inside the wrapper that the
	 * viewer view supplies, which is centred in the viewer; all of them share the same light grey
	 * background.
	 */
	protected void buildLayout() {
		contentLayout = new LinearLayout(viewerView.getContext());
		contentLayout.setBackgroundColor(Color.rgb(238, 238, 238));
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		scrollView = new ZoomableLinearLayout(viewerView.getContext());
		scrollView.setBackgroundColor(Color.rgb(238, 238, 238));
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));

		scrollView.addView(contentLayout);

		scrollWrapper = viewerView.initScrollViewWrapper();
		scrollWrapper.setBackgroundColor(Color.rgb(238, 238, 238));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		scrollWrapper.setLayoutParams(params);
		scrollWrapper.addView(scrollView);

		viewerView.setBackgroundColor(Color.rgb(238, 238, 238));
		viewerView.addView(scrollWrapper);
	}

	public PageLayout getPageSet() {
		return pageSet;
	}

	@Override
	public void documentSaved(String path) {
	}

	@Override
	public void zoomChanged(float zoom) {
	}

	@Override
	public void documentOpened() {
		drawWarningShown = false;
		noteWarningShown = false;
	}

	public QPDFViewerView getViewerView() {
		return viewerView;
	}

	// Handles link and form actions triggered from the document.
	public void handleAction(Action action) {
		if (action instanceof URLAction) {
			try {
				String url = ((URLAction) action).getURL();
				if (url.startsWith("mailto:")) {
					// Seven characters are dropped, the length of 'mailto:', leaving the bare
					// address, which is sent to an email chooser; an empty address does nothing.
					String emailAddr = url.substring(7, url.length());
					if (!ViewerUtils.isEmpty(emailAddr)) {
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { emailAddr });

						Intent chooser = Intent.createChooser(sharingIntent,
								"Email");
						getActivity().startActivity(chooser);
					}

				} else {
					if (!url.startsWith("http://")
							&& !url.startsWith("https://")) {
						url = "http://" + url;
					}

					// Open the link
					Intent browser = new Intent(Intent.ACTION_VIEW);
					browser.setData(Uri.parse(url));
					getActivity().startActivity(browser);
				}
			} catch (Throwable e) {
				ViewerUtils.showError(getActivity(), e);
			}
		} else if (action instanceof GotoPageAction) {
			GotoPageAction gotoPageAction = (GotoPageAction) action;
			// The action's page index is zero-based, and one is added before passing it to
			// gotoPage.
			gotoPage(gotoPageAction.getPage().getPageIndex() + 1,
					gotoPageAction.getX(), gotoPageAction.getY(),
					gotoPageAction.getZoomMode(),
					(float) gotoPageAction.getScale());
		} else if (action instanceof GotoPageRemoteAction) {
			GotoPageRemoteAction gotoPageAction = (GotoPageRemoteAction) action;
			String fileName = gotoPageAction.getFileName();

			// Missing or rejected targets give a 'cannot locate' alert showing the name as written
			// in the document.
			File file = resolveFile(fileName);
			if (file == null || !file.exists()) {
				ViewerUtils.showAlert(getActivity(),
						LocalizedStrings.get("cannotlocate") + ": " + fileName);
			} else {
				int pageNum = gotoPageAction.getPageNumber();
				openFileAtPage(file.getPath(), pageNum);
			}

		} else if (action instanceof LaunchAction) {
			LaunchAction la = (LaunchAction) action;
			String fileName = la.getFileName();
			File file = resolveFile(fileName);
			if (file != null && file.exists()) {
				openFileAtPage(file.getPath(), 0);
			} else {
				ViewerUtils.showAlert(getActivity(),
						LocalizedStrings.get("cannotlocate") + ": " + fileName);
			}
		} else if (action instanceof ResetForm) {
			FormContext form = getDocument2().getAcroForm();
			if (form != null) {
				try {
					form.resetFields();
					// After the fields are reset, all pages are refreshed so the cleared values
					// appear.
					getRenderer().refreshPages();
				} catch (PDFException e) {
					ErrorLogger.log(e);
					ViewerUtils.showAlert(getActivity(), e.getMessage());
				}
			}
		} else if (action instanceof SubmitFormAction) {

			try {
				// SubmitResponse receives the outcome of the submission, which is sent with the
				// document's AcroForm and the library version.
				SubmitResponse resp = new SubmitResponse(
						this);
				FormSubmitter.submit((SubmitFormAction) action, getDocument2()
						.getAcroForm(), resp, PDFDocument.getVersion(),
						getActivity());
			} catch (PDFException e) {
				ViewerUtils.showAlert(getActivity(), e.getMessage());
			}
		}
	}

	/**
	 * Each button is disabled when one more step (x1.5 or x0.75) would pass the limit that
	 * zoomAround applies; a limit of -1 means none, so that button stays enabled. Example: zoom
	 * 2.0 with a limit of 2.5 gives 3.0 > 2.5, so zoom-in is disabled.
	 */
	protected void updateZoomButtons() {
		if (getPageSet().getPageMargin() != -1 && (zoom * 1.5) > getPageSet().getPageMargin()) {
			getToolController().getToolbar().getIbZoomIn().setEnabled(false);
		} else {
			getToolController().getToolbar().getIbZoomIn().setEnabled(true);
		}

		if (getPageSet().getPageSpacing() != -1 && (zoom * 0.75) < getPageSet().getPageSpacing()) {
			getToolController().getToolbar().getIbZoomOut().setEnabled(false);
		} else {
			getToolController().getToolbar().getIbZoomOut().setEnabled(true);
		}
	}

	public GestureTouchHandler getDrawingController() {
		return drawingController;
	}

	@Override
	public void goToPage(int pageNumber) {
		getPageSet().scrollToPage(pageNumber);
	}

	public AnnotComponentManager getFormHandler() {
		return formHandler;
	}

	/**
	 * Clears both the toolbar selection and the active drawing tool so neither keeps a stale tool.
	 */
	public void clearTools() {
		getToolController().clearToolSelection();
		getDrawingController().clearDrawingTool();
	}

	public LinearLayout getContentLayout() {
		return contentLayout;
	}
}
