/*
 * Tests a choice field and signature fields on PDFs made with PDFBox and then opened with the
 * library. The combo test sets values singly, as a Java array and as a Rhino script array, then
 * resets the field. The signature tests sign a one-page PDF in an incremental revision with a
 * detached CMS signature from a fresh self-signed key. They then read it back to check for the
 * valid, invalid and unsupported states. signer() is public, so other tests can reuse the
 * throwaway RSA key and certificate.
 */
package com.solvalio.android.pdf.form.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.solvalio.android.pdf.SignatureValidity.State;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.signature.SignatureSetup;
import com.solvalio.android.pdfProcess.PDFDocument;

// native graphics: the signature's widget records its empty (0 x 0) appearance, which legacy
// graphics refuses
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoiceAndSignatureFieldTest {
	@Test
	public void comboBoxTakesOneValueSeveralAndAScriptArray() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			COSArray annots = new COSArray();
			page.getCOSObject().setItem(COSName.ANNOTS, annots);
			COSDictionary fruit = FormFieldTreeTest.text("fruit", "apple", annots);
			fruit.setName(COSName.FT, "Ch");
			fruit.setInt(COSName.FF, 0x20000);
			// The third option is an [export, display] pair, so "fig" is stored as the value while
			// "Fig tree" is shown.
			fruit.setItem(COSName.OPT, FormFieldTreeTest.array(new COSString("apple"), new COSString("pear"),
					FormFieldTreeTest.array(new COSString("fig"), new COSString("Fig tree"))));
			COSDictionary acroForm = new COSDictionary();
			acroForm.setItem(COSName.FIELDS, FormFieldTreeTest.array(fruit));
			pdf.getDocumentCatalog().getCOSObject().setItem(COSName.ACRO_FORM, acroForm);
			pdf.save(out);
		}
		ComboBoxField combo = (ComboBoxField) new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null).getFields().get("fruit");
		assertEquals("apple", combo.getValue());
		assertEquals(Arrays.asList("apple", "pear", "Fig tree"), combo.getDisplayOptions());

		combo.setSelectedValue("pear", false, true, null);
		assertEquals("pear", combo.getDictionary().getString("V"));
		// An Object array holds two values, which are written to /V as a two-element array.
		combo.applyValue(new Object[] { "apple", "fig" });
		assertEquals(Arrays.asList("apple", "fig"), combo.getValues());
		assertEquals(2, ((com.solvalio.android.pdf.objects.PDFArray) combo.getDictionary().get("V")).size());
		// Context.enter must be matched by Context.exit on this thread, hence the finally.
		Context cx = Context.enter();
		try {
			// Rhino turns the script literal into a script array, which applyValue must read as a
			// list of strings.
			combo.applyValue(cx.evaluateString(cx.initStandardObjects(), "['fig', 'pear']", "script", 1, null));
		} finally {
			Context.exit();
		}
		assertEquals(Arrays.asList("fig", "pear"), combo.getValues());
		// No /DV is set, so reset leaves the field with no value.
		combo.reset();
		assertTrue(combo.isEmpty());
	}

	@Test
	public void signatureFieldIsValidThenInvalidAfterAChangedByteAndUnsupportedForAnUnknownFilter() throws Exception {
		byte[] signed = signedPdf(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		SignatureFormField field = signature(signed);
		assertTrue(field.hasBeenSigned());
		assertEquals("adbe.pkcs7.detached", field.getSubFilter());
		assertEquals(State.VALID, field.getSignatureValidity().getState());

		byte[] changed = signed.clone();
		// Lowercasing the M of /MediaBox changes one byte inside the signed byte range, so the
		// digest no longer matches.
		changed[new String(signed, StandardCharsets.ISO_8859_1).indexOf("/MediaBox") + 1] = 'm';
		assertEquals(State.INVALID, signature(changed).getSignatureValidity().getState());

		// A sub-filter the reader does not handle gives UNSUPPORTED rather than INVALID.
		assertEquals(State.UNSUPPORTED, signature(signedPdf(COSName.getPDFName("ETSI.RFC3161"))).getSignatureValidity().getState());
	}

	@Test
	public void aFieldSignedWithAnEllipticCurveKeyIsValid() throws Exception {
		SignatureSetup.init();
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		// The certificate is valid from one day before now to one day after, since 86400000 ms is
		// 24 hours.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
				name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDSignatureField field = new PDSignatureField(form);
			field.setPartialName("sig");
			// The widget needs a nonzero rectangle so the signed field has a place on the page.
			field.getWidgets().get(0).setRectangle(new PDRectangle(0, 0, 40, 20));
			form.getFields().add(field);
			doc.save(out);
		}
		SigningInformation info = new SigningInformation();
		info.setKey(keys.getPrivate(), new Certificate[] { cert });
		File signed = File.createTempFile("signed", ".pdf");
		// signDocument writes to a file path, so a temporary file takes the output and is removed
		// when the JVM exits.
		signed.deleteOnExit();
		PDFDocument doc = new PDFDocument(new ByteArrayInputStream(out.toByteArray()), null);
		doc.signDocument((SignatureFormField) doc.getFields().values().iterator().next(), info, signed.getPath());
		assertEquals(State.VALID, signature(Files.readAllBytes(signed.toPath())).getSignatureValidity().getState());
	}

	private static SignatureFormField signature(byte[] pdf) throws Exception {
		// Each PDF built here has one field, so the first value in the field table is that
		// signature field.
		return (SignatureFormField) new PDFDocument(new ByteArrayInputStream(pdf), null).getFields().values().iterator().next();
	}

	/**
	 * An RSA key made now and a self-signed certificate for it.
	 */
	public static KeyStore.PrivateKeyEntry signer() throws Exception {
		SignatureSetup.init();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair keys = gen.generateKeyPair();
		X500Name name = new X500Name("CN=Test Signer");
		// Subject and issuer are the same name, so the certificate is signed by its own key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L),
				name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] { cert });
	}

	/**
	 * Saves a plain one-page PDF, reloads it and signs it in an incremental update, so the first
	 * revision stays byte for byte inside the signed range.
	 */
	private static byte[] signedPdf(COSName subFilter) throws Exception {
		KeyStore.PrivateKeyEntry signer = signer();
		PrivateKey key = signer.getPrivateKey();
		X509Certificate cert = (X509Certificate) signer.getCertificate();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(out);
		}
		byte[] unsigned = out.toByteArray();
		out.reset();
		try (PDDocument doc = Loader.loadPDF(unsigned)) {
			PDSignature sig = new PDSignature();
			sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			sig.setSubFilter(subFilter);
			// PDFBox hands the callback the bytes covered by the byte range, and the callback
			// returns the encoded CMS that goes into /Contents.
			doc.addSignature(sig, content -> {
				try {
					CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
					cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
					cms.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
					// Passing false leaves the content out of the CMS, which makes the signature
					// detached.
					return cms.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					// The signing callback may only throw IOException, so checked exceptions are
					// wrapped.
					throw new IOException(e);
				}
			});
			// The output gets the original bytes followed by the revision that holds the
			// signature.
			doc.saveIncremental(out);
		}
		return out.toByteArray();
	}
}
