/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.CertID: the OCSP certificate identifier of RFC 6960 (hash algorithm,
 * hashes of the issuer's name and public key, serial number), backed by BouncyCastle's asn1.ocsp.CertID.
 * Bridge: CertID(org.bouncycastle.asn1.ocsp.CertID) and toCertID().
 */
package iaik.x509.ocsp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import iaik.asn1.structures.AlgorithmID;

public class CertID {

	private final org.bouncycastle.asn1.ocsp.CertID certID;

	/** The identifier of cert, issued by issuer, with hashes made by hashAlgorithm (e.g. AlgorithmID.sha1). */
	public CertID(AlgorithmID hashAlgorithm, X509Certificate issuer, X509Certificate cert)
			throws NoSuchAlgorithmException {
		MessageDigest digest = hashAlgorithm.getMessageDigestInstance();
		byte[] nameHash = digest.digest(issuer.getSubjectX500Principal().getEncoded());
		byte[] keyHash = digest.digest(
				SubjectPublicKeyInfo.getInstance(issuer.getPublicKey().getEncoded()).getPublicKeyData().getBytes());
		certID = new org.bouncycastle.asn1.ocsp.CertID(hashAlgorithm.toAlgorithmIdentifier(),
				new DEROctetString(nameHash), new DEROctetString(keyHash), new ASN1Integer(cert.getSerialNumber()));
	}

	/** Bridge: from a BouncyCastle CertID. */
	public CertID(org.bouncycastle.asn1.ocsp.CertID certID) {
		this.certID = certID;
	}

	/** Bridge: as a BouncyCastle CertID. */
	public org.bouncycastle.asn1.ocsp.CertID toCertID() {
		return certID;
	}

	/** Same hash algorithm (NULL and absent parameters count as equal), hashes and serial number. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CertID)) {
			return false;
		}
		org.bouncycastle.asn1.ocsp.CertID other = ((CertID) obj).certID;
		return new AlgorithmID(certID.getHashAlgorithm()).equals(new AlgorithmID(other.getHashAlgorithm()))
				&& Arrays.equals(certID.getIssuerNameHash().getOctets(), other.getIssuerNameHash().getOctets())
				&& Arrays.equals(certID.getIssuerKeyHash().getOctets(), other.getIssuerKeyHash().getOctets())
				&& certID.getSerialNumber().getValue().equals(other.getSerialNumber().getValue());
	}

	@Override
	public int hashCode() {
		return certID.getSerialNumber().getValue().hashCode();
	}
}
