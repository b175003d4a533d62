/*
 * Stand-in for IAIK-CMS iaik.smime.ess.ESSCertIDv2: the ESS certificate identifier of RFC 5035 (hash
 * algorithm, certificate hash, optional issuer and serial number), backed by BouncyCastle ESSCertIDv2.
 * The hash algorithm defaults to SHA-256, which the encoding leaves out.
 */
package iaik.smime.ess;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerSerial;
import iaik.cms.SecurityProvider;

public class ESSCertIDv2 {

	private AlgorithmID hashAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
	private byte[] certHash;
	private IssuerSerial issuerSerial;

	/** An empty ESSCertIDv2 (SHA-256, no hash yet). */
	public ESSCertIDv2() {
	}

	/** Decodes an ESSCertIDv2 (through decode, which a subclass may extend). */
	public ESSCertIDv2(ASN1Object essCertIDv2) throws CodingException {
		decode(essCertIDv2);
	}

	/**
	 * The identifier of this certificate: its hash with hashAlgorithm and, if useIssuerSerial, its issuer and
	 * serial number. The security provider is not needed here and may be null.
	 */
	public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate certificate, boolean useIssuerSerial,
			SecurityProvider securityProvider) throws CertificateException, NoSuchAlgorithmException {
		this.hashAlgorithm = hashAlgorithm;
		this.certHash = hashAlgorithm.getMessageDigestInstance().digest(certificate.getEncoded());
		if (useIssuerSerial) {
			if (!(certificate instanceof X509Certificate)) {
				throw new CertificateException("issuer and serial number need an X.509 certificate");
			}
			X509Certificate x509 = (X509Certificate) certificate;
			X500Name issuer = X500Name.getInstance(x509.getIssuerX500Principal().getEncoded());
			BigInteger serial = x509.getSerialNumber();
			issuerSerial = new IssuerSerial(
					new org.bouncycastle.asn1.x509.IssuerSerial(new GeneralNames(new GeneralName(issuer)), serial));
		}
	}

	/** Reads hash algorithm, certificate hash and issuer serial from the ASN.1 structure. */
	public void decode(ASN1Object essCertIDv2) throws CodingException {
		org.bouncycastle.asn1.ess.ESSCertIDv2 decoded;
		try {
			// parsed from the encoding, so BouncyCastle sees tagged parts as read, not as built
			decoded = org.bouncycastle.asn1.ess.ESSCertIDv2.getInstance(DerCoder.encode(essCertIDv2));
		} catch (RuntimeException e) {
			throw new CodingException("not an ESSCertIDv2: " + e.getMessage());
		}
		hashAlgorithm = new AlgorithmID(decoded.getHashAlgorithm());
		certHash = decoded.getCertHash();
		issuerSerial = decoded.getIssuerSerial() == null ? null : new IssuerSerial(decoded.getIssuerSerial());
	}

	/** The encoding: SEQUENCE { hashAlgorithm unless SHA-256, certHash, issuerSerial if present }. */
	public ASN1Object toASN1Object() {
		if (certHash == null) {
			throw new IllegalStateException("the certificate hash is not set");
		}
		SEQUENCE seq = new SEQUENCE();
		if (!hashAlgorithm.equals(AlgorithmID.sha256)) {
			seq.addComponent(hashAlgorithm.toASN1Object());
		}
		seq.addComponent(new OCTET_STRING(certHash));
		if (issuerSerial != null) {
			seq.addComponent(issuerSerial.toASN1Object());
		}
		return seq;
	}

	/** The certificate hash, null if not set. */
	public byte[] getCertHash() {
		return certHash;
	}

	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	/** The issuer and serial number, null if absent. */
	public IssuerSerial getIssuerSerial() {
		return issuerSerial;
	}
}
