/*
 * Stand-in for IAIK-JCE iaik.x509.X509Certificate: an X.509 certificate parsed by the JDK's
 * CertificateFactory (every java.security.cert.X509Certificate method delegates to it), with the DNs as
 * stand-in Names and the extensions as stand-in V3Extensions, read with BouncyCastle.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	private final java.security.cert.X509Certificate cert;
	private final transient Certificate structure;

	/** Parses a DER encoded certificate. */
	public X509Certificate(byte[] encoded) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
		try {
			structure = Certificate.getInstance(cert.getEncoded());
		} catch (IllegalArgumentException e) {
			throw new CertificateParsingException(e.getMessage());
		}
	}

	/**
	 * The extension with this OID: null if absent, KeyUsage, ExtendedKeyUsage, CertificatePolicies,
	 * AuthorityInfoAccess or CRLDistributionPoints for those types, a plain V3Extension otherwise.
	 */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		Extensions extensions = structure.getTBSCertificate().getExtensions();
		if (extensions == null) {
			return null;
		}
		for (ASN1ObjectIdentifier id : extensions.getExtensionOIDs()) {
			if (id.getId().equals(oid.getID())) {
				Extension extension = extensions.getExtension(id);
				// Any OID outside the five mapped in V3Extension.getInstance, BasicConstraints
				// among them, comes back from this stub as a plain V3Extension that cannot be cast
				// to its own class, whereas IAIK-JCE returns its matching class for every
				// extension type it implements, so a cast such as (BasicConstraints)
				// cert.getExtension(BasicConstraints.oid) works there.
				return V3Extension.getInstance(extension);
			}
		}
		return null;
	}

	/** The subject as a stand-in Name. */
	@Override
	public Name getSubjectDN() {
		return new Name(structure.getSubject());
	}

	/** The issuer as a stand-in Name. */
	@Override
	public Name getIssuerDN() {
		return new Name(structure.getIssuer());
	}

	@Override
	public X500Principal getSubjectX500Principal() {
		return cert.getSubjectX500Principal();
	}

	@Override
	public X500Principal getIssuerX500Principal() {
		return cert.getIssuerX500Principal();
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	@Override
	public int getVersion() {
		return cert.getVersion();
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	@Override
	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	@Override
	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	@Override
	public byte[] getSignature() {
		return cert.getSignature();
	}

	@Override
	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	@Override
	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	@Override
	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	/** The JDK's key usage flags, in X.509 bit order. */
	@Override
	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	@Override
	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	@Override
	public byte[] getEncoded() throws CertificateEncodingException {
		return cert.getEncoded();
	}

	@Override
	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	@Override
	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	@Override
	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}

	@Override
	public String toString() {
		return cert.toString();
	}
}
