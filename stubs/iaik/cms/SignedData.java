/*
 * Stand-in for IAIK-CMS iaik.cms.SignedData: a parsed CMS SignedData (RFC 5652), backed by BouncyCastle
 * CMSSignedData. verify(int) checks a signer info against the signer certificate carried in the SignedData.
 * Bridge: SignedData(CMSSignedData) and toCMSSignedData().
 */
package iaik.cms;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

public class SignedData {

	private final CMSSignedData signedData;
	private final X509Certificate[] certificates;
	/** The same certificates as BouncyCastle holders, in the same order. */
	private final List<X509CertificateHolder> holders = new ArrayList<>();

	/** Bridge: from a BouncyCastle CMSSignedData; its certificates are parsed here. */
	public SignedData(CMSSignedData signedData) throws CMSException {
		this.signedData = signedData;
		List<X509Certificate> list = new ArrayList<>();
		try {
			for (X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
				list.add(new X509Certificate(holder.getEncoded()));
				holders.add(holder);
			}
		} catch (IOException | CertificateException | RuntimeException e) {
			throw new CMSException("bad certificate in SignedData: " + e.getMessage());
		}
		certificates = list.toArray(new X509Certificate[0]);
	}

	/** Bridge: as a BouncyCastle CMSSignedData. */
	public CMSSignedData toCMSSignedData() {
		return signedData;
	}

	/** The type of the encapsulated content, e.g. id-ct-TSTInfo for a time-stamp token. */
	public ObjectID getEncapsulatedContentType() {
		return new ObjectID(signedData.getSignedContentTypeOID());
	}

	/** The certificates carried in the SignedData (an empty array if there are none). */
	public X509Certificate[] getX509Certificates() {
		return certificates.clone();
	}

	/** The signer infos, in the order verify(int) counts them. */
	public SignerInfo[] getSignerInfos() {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		SignerInfo[] infos = new SignerInfo[signers.size()];
		int i = 0;
		for (SignerInformation signer : signers) {
			infos[i++] = new SignerInfo(signer);
		}
		return infos;
	}

	/**
	 * Verifies the signer info at this index (0 is the first) and returns the signer certificate. The
	 * certificate is the one in this SignedData that the signer identifier names; the check covers the
	 * signature and, with signed attributes, the message digest of the encapsulated content.
	 *
	 * @throws SignatureException if there is no such signer info or signer certificate, or the signature
	 *             does not verify
	 */
	public X509Certificate verify(int signerInfoIndex) throws SignatureException {
		Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
		if (signerInfoIndex < 0 || signerInfoIndex >= signers.size()) {
			throw new SignatureException("no signer info " + signerInfoIndex + " (there are " + signers.size() + ")");
		}
		SignerInformation signer = new ArrayList<>(signers).get(signerInfoIndex);
		X509Certificate signerCertificate = null;
		for (int i = 0; i < holders.size() && signerCertificate == null; i++) {
			if (signer.getSID().match(holders.get(i))) {
				signerCertificate = certificates[i];
			}
		}
		if (signerCertificate == null) {
			throw new SignatureException("the signer certificate of signer info " + signerInfoIndex + " is not included");
		}
		boolean valid;
		try {
			valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate));
		} catch (OperatorCreationException | org.bouncycastle.cms.CMSException e) {
			throw new SignatureException("signer info " + signerInfoIndex + " does not verify: " + e.getMessage(), e);
		}
		if (!valid) {
			throw new SignatureException("the signature of signer info " + signerInfoIndex + " does not verify");
		}
		return signerCertificate;
	}
}
