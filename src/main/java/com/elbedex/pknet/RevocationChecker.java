package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.util.Date;

/**
 * The base of the revocation checkers (OCSP: {@link OcspChecker}). A checker answers with the
 * {@link CertificateStatus} of a chain; when it cannot tell, it may ask its fallback checker.
 */
abstract class RevocationChecker
{
	/** OID of the id-pkix-ocsp-nocheck extension (RFC 6960): the certificate needs no revocation check. */
	private static final String OCSP_NOCHECK = "1.3.6.1.5.5.7.48.1.5";

	/** The trusted certificates (list 0): responders and issuers are checked against them. */
	protected Certificates trustedCertificates;

	/** The checker asked when this one cannot tell the status, or null. */
	protected RevocationChecker fallbackChecker;

	/** The status of the chain's certificate at the date; with evaluateIssuerCert the issuers are checked as well. */
	public abstract CertificateStatus getStatus(Chain chain, Date certDate, boolean evaluateIssuerCert)
	    throws PKNetException;

	/** The status of chainCertificates[0] (its issuers follow it) at the date. */
	public abstract CertificateStatus getStatus(X509Certificate[] chainCertificates, Date certDate, boolean evaluateIssuerCert)
	    throws PKNetException;

	/** The raw revocation information for cert (issued by issuerCert), e.g. an OCSP response. */
	public abstract Object getStatusObject(X509Certificate cert, X509Certificate issuerCert, boolean evaluateIssuerCert)
	    throws PKNetException;

	/**
	 * Whether the revocation status of the certificate must be checked: not for a trusted certificate, a
	 * self-signed one, or one that carries the id-pkix-ocsp-nocheck extension.
	 */
	protected boolean needsCheck(X509Certificate cert) {
		X509Certificate[] trusted = trustedCertificates.getList(0);
		for (int i = 0; i < trusted.length; i++)
			if (trusted[i].equals(cert))
				return false;
		if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
			return false;
		return cert.getExtensionValue(OCSP_NOCHECK) == null;
	}
}
