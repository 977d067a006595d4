/*
 * Stand-in for the PDF library's signature engine, which isn't in the tree: BouncyCastle checks the
 * RSA signature, over the signed bytes that the open PDFDocument keeps.
 */
package com.solvalio.android.pdf.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSString;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.objects.PDFObject;

/**
 * Checks an adbe.x509.rsa_sha1 signature: /Contents is a DER OCTET STRING holding the RSA
 * signature of the SHA-1 digest of the signed bytes; /Cert is the signer's certificate, or an
 * array with the signer's certificate first.
 */
public class X509SignatureValidator implements SignatureValidator {
	private final SignatureValidity validity;

	public X509SignatureValidator(PDFObject cert, byte[] contents, Vector<ByteRange> ranges)
			throws IOException, GeneralSecurityException {
		COSBase c = cert.getCOSObject();
		if (c instanceof COSArray) {
			c = ((COSArray) c).getObject(0);
		}
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
				.generateCertificate(new ByteArrayInputStream(((COSString) c).getBytes()));
		byte[] signed = ByteRange.signedContent(contents, ranges);
		if (signed == null) {
			validity = new SignatureValidity(SignatureValidity.State.UNAVAILABLE, "The signed file is not open");
			return;
		}
		Signature signature = Signature.getInstance("SHA1withRSA", "BC");
		signature.initVerify(x509.getPublicKey());
		signature.update(signed);
		byte[] value = ASN1OctetString.getInstance(new ASN1InputStream(contents).readObject()).getOctets();
		validity = signature.verify(value)
				? new SignatureValidity(SignatureValidity.State.VALID, "Signed by " + x509.getSubjectX500Principal().getName())
				: new SignatureValidity(SignatureValidity.State.INVALID, "The document was changed after signing");
	}

	public SignatureValidity getValidity() {
		return validity;
	}
}
