/*
 * Stand-in for IAIK-JCE iaik.x509.X509CRL: an X.509 CRL parsed by the JDK's CertificateFactory (every
 * java.security.cert.X509CRL method delegates to it), convertible to and from the ASN.1 stand-ins.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

/**
 * Parses the CRL once with the JDK's X.509 CertificateFactory and hands every query to that parsed
 * object, so it can only be read. Unlike IAIK, this stub has no setters or sign method for
 * building a CRL.
 */
public class X509CRL extends java.security.cert.X509CRL {

	private final java.security.cert.X509CRL crl;

	public X509CRL(ASN1Object obj) throws CRLException {
		this(DerCoder.encode(obj));
	}

	/** Bridge: parses a DER encoded CRL. */
	public X509CRL(byte[] encoded) throws CRLException {
		try {
			crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
					.generateCRL(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			throw new CRLException(e.getMessage(), e);
		}
	}

	public ASN1Object toASN1Object() {
		try {
			return DerCoder.decode(crl.getEncoded());
		} catch (CRLException | CodingException e) {
			throw new IllegalStateException("cannot encode the CRL: " + e.getMessage(), e);
		}
	}

	@Override
	public byte[] getEncoded() throws CRLException {
		return crl.getEncoded();
	}

	@Override
	public void verify(PublicKey key)
			throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider)
			throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		crl.verify(key, sigProvider);
	}

	@Override
	public int getVersion() {
		return crl.getVersion();
	}

	/** The issuer as a stand-in Name. */
	@Override
	public Name getIssuerDN() {
		return new Name(X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()));
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return crl.getIssuerX500Principal();
	}

	@Override
	public Date getThisUpdate() {
		return crl.getThisUpdate();
	}

	@Override
	public Date getNextUpdate() {
		return crl.getNextUpdate();
	}

	@Override
	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		return crl.getRevokedCertificate(serialNumber);
	}

	@Override
	public Set<? extends X509CRLEntry> getRevokedCertificates() {
		return crl.getRevokedCertificates();
	}

	@Override
	public byte[] getTBSCertList() throws CRLException {
		return crl.getTBSCertList();
	}

	@Override
	public byte[] getSignature() {
		return crl.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return crl.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return crl.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return crl.getSigAlgParams();
	}

	@Override
	public boolean isRevoked(Certificate certificate) {
		return crl.isRevoked(certificate);
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return crl.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return crl.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return crl.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return crl.getExtensionValue(oid);
	}

	@Override
	public String toString() {
		return crl.toString();
	}
}
