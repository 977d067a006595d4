/*
 * Stand-in facade over Apache PDFBox for the PDF library's renderer, which isn't in the tree.
 * PDFBox parses the document; its pages render through java.awt, so this runs on the JVM
 * (Robolectric), not on a device.
 */
package com.solvalio.android.pdfProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.solvalio.android.pdf.DocumentChangeListener;
import com.solvalio.android.pdf.DocumentEvent;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.actions.ActionLoader;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdfViewer.content.OptionalContentManager;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.form.field.FormContext;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.JSAction;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.notes.dialogs.FormScripting;

import android.app.Activity;

public class PDFDocument {
	/**
	 * The documents open now, in the order they were opened; the signature validators read the
	 * signed bytes from their files.
	 */
	private static final List<WeakReference<PDFDocument>> opened = new ArrayList<>();

	private final byte[] bytes;
	private final PDDocument document;
	private final PDFRenderer renderer;
	private PDFPage[] pages;
	private final OptionalContentManager layers = new OptionalContentManager();
	private final PDFSource source;
	private boolean modified;
	private final Hashtable<String, FormField> fields = new Hashtable<>();
	private boolean containsJavaScript;
	private FormScripting jsHandler;
	private final FormContext acroForm;
	private final Vector<DocumentChangeListener> listeners = new Vector<DocumentChangeListener>();
	/**
	 * The viewer's activity, where the scripts show their messages; null for the app's documents.
	 */
	private Activity activity;

	/**
	 * Reads the whole stream; the caller closes it. Unreadable data gives a PDFException.
	 */
	public PDFDocument(InputStream in, IPassword password) throws PDFException {
		this(readAll(in), password, null, null);
	}

	/**
	 * Reads the source's whole stream and closes it. An encrypted document asks password for its
	 * passwords and opens with the first that fits; none fitting gives a PDFException.
	 */
	public PDFDocument(PDFSource source, IPassword password, Activity activity) throws PDFException {
		this(readSource(source), password, source, activity);
		// The viewer paints the annotations over the pages itself.
		renderer.setAnnotationsFilter(annotation -> false);
		runOpenAction();
	}

	/**
	 * A new document without pages or file, for the viewer.
	 */
	public PDFDocument() throws PDFException {
		this(new byte[0], new PDDocument(), null, null);
		renderer.setAnnotationsFilter(annotation -> false);
	}

	private PDFDocument(byte[] bytes, IPassword password, PDFSource source, Activity activity) throws PDFException {
		this(bytes, load(bytes, password), source, activity);
	}

	private PDFDocument(byte[] bytes, PDDocument document, PDFSource source, Activity activity) throws PDFException {
		this.bytes = bytes;
		// before the fields load: a field's format script makes the script host
		this.activity = activity;
		this.document = document;
		this.source = source;
		renderer = new PDFRenderer(document);
		pages = new PDFPage[document.getNumberOfPages()];
		layers.readProperties((PDFDictionary) PDFObject.wrap(document.getDocumentCatalog().getCOSObject()));
		synchronized (opened) {
			opened.add(new WeakReference<>(this));
		}
		// the form's fields are read once the document is open (a signature field checks its
		// signature against this document's bytes as it loads)
		PDFDictionary form = (PDFDictionary) PDFObject.wrap(document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM));
		acroForm = form == null ? null : new FormContext(this, form, new PageInfo(this), getDestinations());
	}

	/**
	 * Runs the JavaScript of the catalog's /OpenAction through the document's script host.
	 */
	private void runOpenAction() throws PDFException {
		PDFObject open = PDFObject.wrap(document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.OPEN_ACTION));
		Vector<Action> actions = new Vector<Action>();
		if (open instanceof PDFDictionary && ActionLoader.loadActions((PDFDictionary) open, actions, getDestinations(), layers)) {
			setContainsJavaScript(true);
			for (Action action : actions) {
				if (action instanceof JSAction) {
					getJSHandler().openDocument((JSAction) action);
				}
			}
		}
	}

	private static byte[] readAll(InputStream in) throws PDFException {
		try {
			return IOUtils.toByteArray(in);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	private static byte[] readSource(PDFSource source) throws PDFException {
		try (InputStream in = source.getInputStream()) {
			return readAll(in);
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	private static PDDocument load(byte[] bytes, IPassword password) throws PDFException {
		try {
			try {
				return Loader.loadPDF(bytes);
			} catch (InvalidPasswordException e) {
				if (password == null) {
					throw e;
				}
				for (String p : password.getPasswords()) {
					try {
						return Loader.loadPDF(bytes, p);
					} catch (InvalidPasswordException wrong) {
						// the next password, if any
					}
				}
				throw e;
			}
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}

	/**
	 * The bytes that a signature's /ByteRange covers, from the open document whose file holds
	 * these signature contents as the hex string between the first two ranges, the latest opened
	 * one when several do; null when no open document holds them.
	 */
	public static byte[] getSignedContent(byte[] contents, int[] byteRange) throws IOException {
		String hex = "<" + Hex.getString(contents) + ">";
		int start = byteRange[0] + byteRange[1];
		PDSignature signature = new PDSignature();
		signature.setByteRange(byteRange);
		synchronized (opened) {
			for (int i = opened.size() - 1; i >= 0; i--) {
				PDFDocument d = opened.get(i).get();
				if (d == null) {
					opened.remove(i);
				} else if (start + hex.length() == byteRange[2] && byteRange[2] <= d.bytes.length
						&& hex.equalsIgnoreCase(new String(d.bytes, start, hex.length(), StandardCharsets.ISO_8859_1))) {
					return signature.getSignedContent(d.bytes);
				}
			}
		}
		return null;
	}

	PDDocument getPDDocument() {
		return document;
	}

	public Destinations getDestinations() {
		return new Destinations(this);
	}

	/**
	 * The layers (optional content groups) of the catalog's /OCProperties.
	 */
	public OptionalContentManager getLayerManager() {
		return layers;
	}

	/**
	 * Gives the object a number of its own in this document, so that others can refer to it.
	 */
	public void addObject(PDFObject object) {
		COSDocument cos = document.getDocument();
		long number = cos.getHighestXRefObjectNumber() + 1;
		cos.setHighestXRefObjectNumber(number);
		object.getCOSObject().setKey(new COSObjectKey(number, 0));
	}

	/**
	 * The same PDFPage for the same index, or null when the document has no such page.
	 */
	public synchronized PDFPage getPage(int index) {
		if (index < 0 || index >= pages.length) {
			return null;
		}
		if (pages[index] == null) {
			pages[index] = new PDFPage(this, renderer, document.getPage(index), index);
		}
		return pages[index];
	}

	/**
	 * The form fields by full name, as the scripts' doc.getField finds them; the form puts its
	 * fields here as it loads them.
	 */
	public Hashtable<String, FormField> getFields() {
		return fields;
	}

	public int getPageCount() {
		return pages.length;
	}

	public PDFSource getPDFSource() {
		return source;
	}

	/**
	 * The file the document was opened from, or null when it came from a stream or was made new.
	 */
	public File getFile() {
		return source == null || source.getPath() == null ? null : new File(source.getPath());
	}

	/**
	 * What the document's encryption lets a user do: everything when it isn't encrypted.
	 */
	public AccessPermission getPermissions() {
		return document.getCurrentAccessPermission();
	}

	/**
	 * The library's version, as a form submission reports it.
	 */
	public static String getVersion() {
		return "1.0";
	}

	/**
	 * Adds an empty page of the given size in points.
	 */
	public synchronized void appendNewPage(float width, float height) {
		document.addPage(new PDPage(new PDRectangle(width, height)));
		pages = Arrays.copyOf(pages, pages.length + 1);
	}

	public void setIsDocumentModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Writes the whole document to path; the document stays bound to its source.
	 */
	public synchronized void saveCopy(String path) throws IOException {
		document.save(new File(path));
	}

	/**
	 * Writes the whole document back to its source's file.
	 */
	public synchronized void saveDocument() throws IOException, PDFException {
		if (source == null || !source.canSave()) {
			throw new PDFException("the document has no file to save to");
		}
		document.save(new File(source.getPath()));
	}

	/**
	 * The interactive form of the catalog's /AcroForm; null for a document without one.
	 */
	public FormContext getAcroForm() {
		return acroForm;
	}

	/**
	 * Set as JavaScript actions are found while the document's parts load.
	 */
	public void setContainsJavaScript(boolean containsJavaScript) {
		this.containsJavaScript = containsJavaScript;
	}

	/**
	 * The document's script host, made on first use; null for a document without JavaScript.
	 */
	public synchronized FormScripting getJSHandler() {
		if (jsHandler == null && containsJavaScript) {
			jsHandler = new FormScripting(this, activity != null ? activity : FormScripting.getActivity());
		}
		return jsHandler;
	}

	public void addDocumentListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the document's listeners; it has none until a viewer adds them.
	 */
	public void fireDocumentEvent(DocumentEvent event) {
		for (DocumentChangeListener listener : listeners) {
			listener.documentChanged(event);
		}
	}

	/**
	 * Draws the fields' widgets into the pages and drops the form, through PDFBox; the viewer
	 * passes false for both flags, which choose nothing here.
	 */
	public synchronized void flattenFields(boolean hidden, boolean keepForm) throws IOException {
		PDAcroForm form = document.getDocumentCatalog().getAcroForm();
		if (form != null) {
			form.flatten();
		}
	}

	/**
	 * Writes the document to path with the field signed by info's key, through PDFBox: a copy of
	 * the document as it stands, its field given a detached PKCS #7 signature (BouncyCastle CMS,
	 * SHA-256 with the key's algorithm) that covers the whole copy, saved incrementally.
	 */
	public synchronized void signDocument(SignatureField field, SigningInformation info, String path) throws PDFException {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try (FileOutputStream out = new FileOutputStream(path)) {
			document.save(copy);
			try (PDDocument signed = Loader.loadPDF(copy.toByteArray())) {
				PDSignature signature = new PDSignature();
				signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
				signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
				signature.setReason(info.getReason());
				signature.setSignDate(Calendar.getInstance());
				X509Certificate cert = (X509Certificate) info.getChain()[0];
				signature.setName(cert.getSubjectX500Principal().getName());
				signed.getDocumentCatalog().getAcroForm().getField(field.getFullFieldName()).getCOSObject()
						.setItem(COSName.V, signature);
				signed.addSignature(signature, content -> {
					try {
						CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
						cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
								.build(new JcaContentSignerBuilder("SHA256with" + ("EC".equals(info.getKey().getAlgorithm()) ? "ECDSA" : info.getKey().getAlgorithm())).build(info.getKey()), cert));
						cms.addCertificates(new JcaCertStore(Arrays.asList(info.getChain())));
						return cms.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
					} catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
						throw new IOException(e);
					}
				});
				signed.saveIncremental(out);
			}
		} catch (IOException e) {
			throw new PDFException(e.toString());
		}
	}
}
