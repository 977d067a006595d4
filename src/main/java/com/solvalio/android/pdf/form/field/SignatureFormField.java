/*
 * Represents a digital signature form field. It reads the signature dictionary stored under the
 * field's V entry, caches the signer details, contents and byte ranges, and picks a validator that
 * judges the signature. Setters update both the cached values and the V dictionary when one
 * exists, so later exports see the change. Export goes two ways: as an FDF /V dictionary, or as
 * XFDF attributes plus ByteRange/Pair children, which applyData reads back. parseFieldDictionary
 * sets the subfilter and byte ranges before it calls loadSignatureDict, which needs both to build
 * the validator.
 */
package com.solvalio.android.pdf.form.field;

import android.graphics.RectF;

import com.solvalio.android.debug.DebugMode;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.objects.PDFName;
import com.solvalio.android.pdf.objects.PDFString;
import com.solvalio.android.pdf.objects.PDFArray;
import com.solvalio.android.pdf.objects.PDFDictionary;
import com.solvalio.android.pdf.objects.PDFInteger;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.PDFReference;
import com.solvalio.android.pdf.util.PDFValues;
import com.solvalio.android.pdf.util.PDFNumbers;
import com.solvalio.android.pdf.util.PDFWriter;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.android.pdf.signature.ByteRange;
import com.solvalio.android.pdf.signature.PKCS7SignatureValidator;
import com.solvalio.android.pdf.signature.SignatureSetup;
import com.solvalio.android.pdf.signature.SignatureValidator;
import com.solvalio.android.pdf.signature.UnavailableSignatureValidator;
import com.solvalio.android.pdf.signature.UnsupportedSignatureValidator;
import com.solvalio.android.pdf.signature.X509SignatureValidator;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.engine.PageInfo;
import com.solvalio.android.pdfViewer.content.ResourceScope;
import com.solvalio.android.util.XmlNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

/**
 * This class represents a signature form field
 */
public class SignatureFormField extends AbstractFormField implements SignatureField {

	static {
		// Runs once when the class is first loaded, ahead of any validator construction in
		// loadSignatureDict.
		SignatureSetup.init();
	}

	/**
	 * Held as a bare name string; getFilter falls back to a parent signature field when this is
	 * null.
	 */
	private String filter;
	private String subFilter;
	private String signName;
	private Date signDate;
	private String signLocation;
	private String signReason;

	/**
	 * The certificate is set only by setCertificate, while both exports read Cert from the V
	 * dictionary. Contents holds the signature bytes, and together with the validator it decides
	 * hasBeenSigned.
	 */
	private PDFString certificate, contents;
	/**
	 * ByteRange objects built pairwise from the V dictionary's ByteRange array, in array order.
	 */
	private Vector byteRanges;
	private SignatureValidator validator;

	protected SignatureFormField(FormContext formContext, AbstractFormField parent, PDFDictionary fieldDict,
			ResourceScope r, PageInfo state, int pn, int rot, Destinations dests, boolean newField, Stack<AbstractFormField> fontStack) throws PDFException {
		super(formContext, parent, fieldDict, r, state, pn, rot, dests, newField, fontStack);
	}

	/**
	 * Will create a new signature form field using the supplied data
	 *
	 * @param name this signature field's name
	 * @param pdfBounds the rectangle in PDF coordinates for the bounds
	 * @param pageRotation the rotation of the page
	 * @return the new signature field
	 * @throws PDFException 
	 */
	public static SignatureFormField createSignature(FormContext formContext, AbstractFormField sparent, String name, RectF pdfBounds, float pageHeight, int pageRotation) throws PDFException {

		// Builds a fresh widget annotation dictionary named by name with field type Sig. The field
		// is created as new, with no resources, page number, rotation or destinations.
		PDFDictionary fd = new PDFDictionary();
		fd.put("T", new PDFString(name));
		fd.put("FT", new PDFName("Sig"));
		fd.put("Subtype", new PDFName("Widget"));
		fd.put("Type", new PDFName("Annot"));
		
		// an all-zero rectangle is stored without page adjustment
		if (pdfBounds.left == 0.0 && pdfBounds.top == 0.0 &&
				pdfBounds.width() == 0.0 && pdfBounds.height() == 0.0) {
			fd.put("Rect", PDFValues.toArray(pdfBounds, 0));
		} else {
			// Other bounds are converted using the page height.
			fd.put("Rect", PDFValues.toArray(pdfBounds, pageHeight));
		
			// Only a rotation that is not a multiple of 360 is recorded, as MK R. For example, 90
			// or 450 is stored as given, while 0 or 360 adds no MK dictionary.
			if (pageRotation % 360 != 0) {
				PDFDictionary mkDict = new PDFDictionary();
				mkDict.put("R", new PDFInteger(pageRotation));
				fd.put("MK", mkDict);
			}
		}

		// The value 4 sets the PDF annotation Print flag.
		fd.put("F", new PDFInteger(4));

		return new SignatureFormField(formContext, sparent, fd, null, new PageInfo(), 0, 0, null /* Destinations */, true, null);
	}

	/**
	 * Reads two hex digits per byte, high digit first, so "0aff" gives the bytes 0x0A and 0xFF.
	 * Integer halving of the length means a trailing odd digit is not read.
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4) | Character.digit(s.charAt(i * 2 + 1), 16));
		}
		return data;
	}

	@Override
	protected void applyData(XmlNode node) throws PDFException {
		// Each attribute is applied only when present, so absent ones leave the current value in
		// place. This reads back what writeXfdfValue writes.
		String val = PDFNumbers.toStringValue(node.getAttribute("filter"));

		if (val != null) {
			setFilter(val);
		}

		val = PDFNumbers.toStringValue(node.getAttribute("subFilter"));

		if (val != null) {
			setSubFilter(val);
		}

		val = PDFNumbers.toStringValue(node.getAttribute("signName"));

		if (val != null) {
			setSignName(val);
		}

		val = PDFNumbers.toStringValue(node.getAttribute("signDate"));

		if (val != null) {
			try {
				// Parsed with the pattern of Date.toString, which writeXfdfValue uses. A parse failure
				// is swallowed, with a stack trace only in debug, and the date keeps its old value.
				SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
				setSignDateTime(df.parse(val));
			} catch (Throwable x) {
				if (DebugMode.isEnabled()) {
					x.printStackTrace();
				}
			}
		}

		val = PDFNumbers.toStringValue(node.getAttribute("signLocation"));

		if (val != null) {
			setSignLocation(val);
		}

		val = PDFNumbers.toStringValue(node.getAttribute("signReason"));

		if (val != null) {
			// The reason is set here directly, without a setter, but it reaches the V dictionary
			// the same way the other values do.
			signReason = val;
			if (dict != null) {
				PDFDictionary sigDict = getSignatureDict(dict);
				if (sigDict != null) {
					sigDict.put("Reason", new PDFString(signReason));
				}
			}
		}

		val = PDFNumbers.toStringValue(node.getAttribute("cert"));

		if (val != null) {
			// The certificate and contents arrive as hex text and are turned back into bytes by
			// hexToBytes.
			setCertificate(hexToBytes(val));
		}

		val = PDFNumbers.toStringValue(node.getAttribute("contents"));

		if (val != null) {
			setContents(hexToBytes(val));
		}
	}

	@Override
	protected void bindData(XmlNode data, XmlNode node) throws PDFException {
	}

	/**
	 * This method sets the value of this field based on the supplied value and possibly from the supplied appearance.
	 *
	 * @param signDict the signature dictionary
	 * @param appearance the appearance to get the value from
	 * @throws PDFException
	 */
	public void setValueAndAppearance(PDFReference signDict, PDFReference appearance) throws PDFException {
		// The new V reference is stored first, so that parseFieldDictionary reloads filter, byte
		// ranges, contents and validator from it.
		dict.put("V", signDict);
		parseFieldDictionary(getParent(), dict);
		// A given appearance becomes the normal (N) appearance, and an AP dictionary is created if
		// none exists. With no appearance, any existing AP entry is removed.
		if (appearance != null) {
			PDFDictionary ap = (PDFDictionary) dict.getObject("AP");
			if (ap == null) {
				ap = new PDFDictionary();
				dict.put("AP", ap);
			}

			ap.put("N", appearance);
		} else {
			dict.remove("AP");
		}
	}

	@Override
	protected void writeFdfValue(PDFWriter writer) throws PDFException, IOException {
		// With a field dictionary, V is written as an inline dictionary of type Sig, and each key
		// is written only when its value is set.
		if (dict == null) {
			return;
		}

		writer.write("/V <<");
		writer.write("\n/Type /Sig");

		if (getSignDateTime() != null) {
			writer.write("\n/M (" + PDFValues.toDateString(getSignDateTime()).getText() + ")");
		}

		if (getFilter() != null) {
			writer.write("\n/Filter /" + getFilter());
		}

		if (getSubFilter() != null) {
			writer.write("\n/SubFilter /" + getSubFilter());
		}

		if (getSignName() != null) {
			writer.write("\n/Name ");
			writer.writeString(getSignName());
		}

		if (getSignLocation() != null) {
			writer.write("\n/Location ");
			writer.writeString(getSignLocation());
		}

		if (getSignReason() != null) {
			writer.write("\n/Reason ");
			writer.writeString(getSignReason());
		}

		PDFDictionary certSigDict = getSignatureDict(dict);
		// The certificate is taken from the V dictionary, not from the certificate field. Only a
		// string form can be exported; any other object type stops the export with an exception.
		PDFObject cert = certSigDict != null ? certSigDict.getObject("Cert") : null;
		if (cert != null) {
			if (cert instanceof PDFString) {
				writer.write("\n/Cert ");
				writer.write(((PDFString) cert).toHexString(true));
			} else {
				throw new PDFException("Unable to export certificate chain.");
			}
		}

		if (contents != null) {
			writer.write("\n/Contents ");
			writer.write(contents.toHexString(true));
		}

		// Only the first two ranges are written, as offset length offset length. For example,
		// ranges (0, 1000) and (5000, 200) give /ByteRange [0 1000 5000 200]. With fewer than two
		// ranges, no ByteRange is written.
		if (byteRanges != null && byteRanges.size() >= 2) {
			ByteRange byteRange0 = (ByteRange) byteRanges.get(0);
			ByteRange byteRange1 = (ByteRange) byteRanges.get(1);

			writer.write("\n/ByteRange [" + byteRange0.getOffset() + " " + byteRange0.getLength() + " " + byteRange1.getOffset() + " " +
					byteRange1.getLength() + "]");
		}
		writer.write("\n>>\n");
	}

	@Override
	protected void parseFieldDictionary(AbstractFormField parent, PDFDictionary d) throws PDFException {
		if (d == null) {
			return;
		}

		PDFDictionary sDict = (PDFDictionary) d.getObject("V");
		// Without a V signature dictionary, every cached value is left as it was.
		if (sDict == null) {
			return;
		}

		PDFName smFilter = (PDFName) sDict.getObject("Filter");
		if (smFilter != null) {
			filter = smFilter.getName();
		}

		PDFName sSubFilter = (PDFName) sDict.getObject("SubFilter");
		if (sSubFilter != null) {
			subFilter = sSubFilter.getName();
		}

		PDFArray _byteRange = (PDFArray) sDict.getObject("ByteRange");
		Vector ranges = new Vector();
		if (_byteRange != null) {
			// The array is read as offset/length pairs, so [0 1000 5000 200] yields two ByteRange
			// objects.
			for (int i = 0; i < _byteRange.size(); i += 2) {
				PDFInteger bOffset = (PDFInteger) _byteRange.get(i);
				PDFInteger bLength = (PDFInteger) _byteRange.get(i + 1);

				ranges.add(new ByteRange(bOffset.intValue(), bLength.intValue()));
			}
		}
		byteRanges = ranges;

		// Filter, subfilter and byte ranges must already be set here, because loadSignatureDict
		// chooses and builds the validator from them.
		loadSignatureDict(sDict);

		PDFString _signDate = (PDFString) sDict.getObject("M");
		if (_signDate != null) {
			signDate = PDFValues.parseDate(_signDate.getText());
		}

		// Location, reason and name are overwritten with whatever the dictionary holds, replacing
		// earlier values.
		signLocation = sDict.getString("Location");

		signReason = sDict.getString("Reason");

		signName = sDict.getString("Name");

		sDict.getString("ContactInfo");

		// look for a DocMDP transform among the signature references
		PDFArray ref = (PDFArray) sDict.getObject("Reference");
		if (ref != null) {
			for (int i = 0; i < ref.size(); i++) {
				PDFDictionary _ref = (PDFDictionary) ref.get(i);
				if (_ref != null) {
					PDFObject _obj = _ref.getObject("TransformMethod");
					if (_obj != null) {
						if (_obj.equalsName("DocMDP")) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	protected void applyValue(Object value) throws PDFException {

	}

	@Override
	protected void appendValue(StringBuffer str, boolean encoded) throws UnsupportedEncodingException {

	}

	/**
	 * Stores the bytes as a PDF string and, when a V dictionary exists, as its Cert entry, which
	 * is what both export methods read.
	 */
	public void setCertificate(byte[] cert) throws PDFException {
		certificate = new PDFString(cert);

		if (dict != null) {
			PDFDictionary sigDict = getSignatureDict(dict);
			if (sigDict != null) {
				if (sigDict != null) {
					sigDict.put("Cert", certificate);
				}
			}
		}
	}

	/**
	 * Sets the signature contents of the field.
	 *
	 * @param contents signature contents to include in the field
	 */
	public void setContents(byte[] contents) throws PDFException {
		this.contents = new PDFString(contents);

		if (dict != null) {
			PDFDictionary sigDict = getSignatureDict(dict);
			if (sigDict != null) {
				// The V dictionary's Contents entry is set for non-null bytes and removed for null
				// bytes.
				if (contents != null) {
					sigDict.put("Contents", this.contents);
				} else {
					sigDict.remove("Contents");
				}
			}
		}
	}

	@Override
	protected void writeXfdfValue(XmlNode fieldNode) {
		// The getters are used, so a filter or subfilter inherited from a parent signature field
		// is exported too. The date uses Date.toString, the pattern applyData parses back.
		fieldNode.setAttribute("filter", (Object) getFilter());
		fieldNode.setAttribute("subFilter", (Object) getSubFilter());
		fieldNode.setAttribute("signName", (Object) getSignName());

		if (getSignDateTime() != null) {
			fieldNode.setAttribute("signDate", (Object) getSignDateTime().toString());
		}

		fieldNode.setAttribute("signLocation", (Object) getSignLocation());
		fieldNode.setAttribute("signReason", (Object) getSignReason());

		try {
			PDFDictionary certSigDict = getSignatureDict(dict);
			PDFObject cert = certSigDict != null ? certSigDict.getObject("Cert") : null;
			if (cert != null) {
				if (cert instanceof PDFString) {
					fieldNode.setAttribute("cert", (Object) ((PDFString) cert).toHexString(false));
				}
			}
		} catch (PDFException x) {
			// the certificate is left out of the export
		}

		if (contents != null) {
			fieldNode.setAttribute("contents", (Object) contents.toHexString(false));
		}

		// each byte range is exported as an offset/length pair
		if (byteRanges != null && byteRanges.size() > 0) {
			// Unlike the FDF export, every byte range is written here, not just the first two.
			XmlNode byteRangesNode = new XmlNode("ByteRange");
			fieldNode.addChild(byteRangesNode);

			for (int i = 0; i < byteRanges.size(); i++) {
				XmlNode byteRangeNode = new XmlNode("Pair");
				byteRangesNode.addChild(byteRangeNode);

				ByteRange byteRange = (ByteRange) byteRanges.get(i);

				byteRangeNode.setAttribute("Offset", new Integer(byteRange.getOffset()));
				byteRangeNode.setAttribute("Length", new Integer(byteRange.getLength()));
			}
		}
	}

	@Override
	protected void updateData(XmlNode fieldNode) {

	}

	public boolean isEmpty() {
		return false;
	}

	@Override
	protected boolean needsValues() {
		// The field needs values for as long as it has no signature contents.
		return PDFNumbers.isEmpty(contents);
	}

	/**
	 * This method loads signature data from the supplied signature dictionary and sets up the validator.
	 *
	 * @param signatureDict
	 * @throws PDFException
	 */
	public void loadSignatureDict(PDFDictionary signatureDict) throws PDFException {
		// Without Contents the method returns early, leaving any earlier validator in place.
		contents = (PDFString) signatureDict.getObject("Contents");
		if (contents == null) {
			return;
		}

		// The validator is chosen by subfilter. The two PKCS#7 subfilters get a PKCS7 validator,
		// adbe.x509.rsa_sha1 gets an X.509 validator that also receives the Cert entry, and any
		// other subfilter gets an unsupported validator that records the filter and subfilter.
		if (PDFNumbers.textMatches(subFilter, "adbe.pkcs7.detached") ||
				PDFNumbers.textMatches(subFilter, "adbe.pkcs7.sha1")) {
			try {
				validator =
						new PKCS7SignatureValidator(contents.getBytes(), byteRanges);
			} catch (Error e) {
				e.printStackTrace();
				validator = new UnavailableSignatureValidator();
			} catch (Throwable e) {
				throw new PDFException(e.getMessage());
			}
		} else if (PDFNumbers.textMatches(subFilter, "adbe.x509.rsa_sha1")) {
			try {
				validator =
						new X509SignatureValidator(signatureDict.getObject("Cert"), contents.getBytes(), byteRanges);
			} catch (Error e) {
				validator = new UnavailableSignatureValidator();
			} catch (Throwable e) {
				throw new PDFException(e.getMessage());
			}
		} else {
			validator = new UnsupportedSignatureValidator(filter, subFilter);
		}
	}

	public PDFDictionary getSignatureDict(PDFDictionary iLibrary) throws PDFException {
		// The argument is a field dictionary, and its V entry is the signature dictionary.
		return (PDFDictionary) iLibrary.getObject("V");
	}

	public Date getSignDateTime() {
		return signDate;
	}

	public String getSignLocation() {
		return signLocation;
	}

	public String getSignName() {
		return signName;
	}

	public String getSignReason() {
		return signReason;
	}

	public SignatureValidity getSignatureValidity() {
		// Returns null until loadSignatureDict has built a validator.
		if (validator == null) {
			return null;
		}
		return validator.getValidity();
	}

	@Override
	public boolean hasBeenSigned() {
		// A field counts as signed only when both contents and a validator are present. Because
		// reset clears contents, a reset field reads as unsigned.
		return (contents != null && validator != null);
	}

	@Override
	protected void loadDefaultValue() throws PDFException {

	}

	@Override
	public String getFieldType() {
		return "Sig";
	}

	public void setFilter(String s) {
		filter = s;
		putInSignatureDict("Filter", filter);
	}

	/**
	 * Puts a name into the field's signature dictionary, when the field has one.
	 */
	private void putInSignatureDict(String key, String name) {
		// Exceptions are swallowed here and printed only in debug mode, which is why setFilter and
		// setSubFilter declare none.
		if (dict != null) {
			try {
				PDFDictionary sigDict = getSignatureDict(dict);
				if (sigDict != null) {
					sigDict.put(key, new PDFName(name));
				}
			} catch (PDFException x) {
				if (DebugMode.isEnabled()) {
					x.printStackTrace();
				}
			}
		}
	}

	public SignatureValidator getSignatureValidator() {
		return validator;
	}

	public void setSubFilter(String s) {
		subFilter = s;
		putInSignatureDict("SubFilter", subFilter);
	}

	public String getSubFilter() {
		// Walks up the parent chain only while each parent is a signature field; a parent of any
		// other kind ends the search with null.
		if (subFilter != null) {
			return subFilter;
		} else if (getParent() != null && getParent() instanceof SignatureFormField) {
			return ((SignatureFormField) getParent()).getSubFilter();
		}

		return null;
	}

	public String getFilter() {
		if (filter != null) {
			return filter;
		} else if (getParent() != null && getParent() instanceof SignatureFormField) {
			return ((SignatureFormField) getParent()).getFilter();
		}

		return null;
	}

	@Override
	public void reset() throws PDFException {
		// Filter, subfilter, byte ranges, certificate and validator are kept, and only the signer
		// details and contents are cleared. Dropping V means the setters then find no signature
		// dictionary to update.
		signDate = null;
		signLocation = null;
		signName = null;
		signReason = null;
		contents = null;

		if (dict != null) {
			dict.remove("V");
		}
	}

	public void setSignDateTime(Date date) throws PDFException {
		signDate = date;

		if (dict != null) {
			PDFDictionary sigDict = getSignatureDict(dict);
			if (sigDict != null) {
				// Stored as a PDF date string under M, the same form writeFdfValue exports.
				sigDict.put("M", PDFValues.toDateString(signDate));
			}
		}
	}

	public void setSignLocation(String s) throws PDFException {
		signLocation = s;
		
		if (dict != null) {
			PDFDictionary sigDict = getSignatureDict(dict);
			if (sigDict != null) {
				sigDict.put("Location", new PDFString(signLocation));
			}
		}
	}

	public void setSignName(String signName) throws PDFException {
		this.signName = signName;
		
		if (dict != null) {
			PDFDictionary sigDict = getSignatureDict(dict);
			if (sigDict != null) {
				sigDict.put("Name", new PDFString(signName));
			}
		}
	}
}
