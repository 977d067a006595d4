/*
 * Stand-in for the PDF library's signature engine, which isn't in the tree: BouncyCastle checks the
 * CMS signature, over the signed bytes that the open PDFDocument keeps.
 */
package com.solvalio.android.pdf.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import com.solvalio.android.pdf.SignatureValidity;

/**
 * Checks an adbe.pkcs7.detached signature (CMS over the signed bytes) or an adbe.pkcs7.sha1 one
 * (CMS over the SHA-1 digest of the signed bytes, carried inside the CMS).
 */
public class PKCS7SignatureValidator implements SignatureValidator {
	private final SignatureValidity validity;

	public PKCS7SignatureValidator(byte[] contents, Vector<ByteRange> ranges)
			throws CMSException, IOException, GeneralSecurityException, OperatorCreationException {
		CMSSignedData cms = new CMSSignedData(new ByteArrayInputStream(contents));
		byte[] signed = ByteRange.signedContent(contents, ranges);
		if (signed == null) {
			validity = new SignatureValidity(SignatureValidity.State.UNAVAILABLE, "The signed file is not open");
			return;
		}
		if (cms.getSignedContent() == null) {
			cms = new CMSSignedData(new CMSProcessableByteArray(signed), new ByteArrayInputStream(contents));
		} else if (!Arrays.equals((byte[]) cms.getSignedContent().getContent(), MessageDigest.getInstance("SHA-1").digest(signed))) {
			validity = new SignatureValidity(SignatureValidity.State.INVALID, "The document was changed after signing");
			return;
		}
		SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
		boolean verified;
		try {
			verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
		} catch (CMSSignerDigestMismatchException e) {
			verified = false;
		}
		validity = verified ? new SignatureValidity(SignatureValidity.State.VALID, "Signed by " + cert.getSubject())
				: new SignatureValidity(SignatureValidity.State.INVALID, "The document was changed after signing");
	}

	public SignatureValidity getValidity() {
		return validity;
	}
}
