package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds the chain of a certificate up to a trusted certificate and checks it at a date.
 * The chain status is 0 when the chain is valid, 1 when a certificate has expired at the date, 2 when it is
 * not yet valid and 3 when no chain leads to a trusted certificate; a revocation checker given to
 * {@link #validate} may set the revocation status (5, 6, ...).
 */
public class PathValidator
{
	private final Certificates trustedCertificates;

	public PathValidator(Certificates trustedCertificates) {
		this.trustedCertificates = trustedCertificates;
	}

	/**
	 * Builds and checks the chain of a certificate.
	 *
	 * @param mode 2 checks every certificate of the chain at the date, any other mode the certificate alone
	 * @param trusted the trusted certificates, or null for the ones this validator was made with
	 * @param certificates further certificates the chain may be built from (e.g. those of a SignedData), or null
	 * @param revocationChecker checks the revocation status of the chain, or null for no such check
	 * @param crlStatusVerifier checks the chain against the CRLs of its distribution points, or null for no such check
	 * @param cert the certificate to validate
	 * @param date the date the chain must be valid at, or null for now
	 * @param evaluateIssuerCert whether the revocation checks also cover the issuers of the certificate
	 * @return the chain and its status
	 * @throws PKNetException when a revocation check fails (the CRL check for a revoked certificate)
	 */
	public Chain validate(int mode, Certificates trusted, X509Certificate[] certificates, RevocationChecker revocationChecker,
	                      CRLStatusVerifier crlStatusVerifier, X509Certificate cert, Date date, boolean evaluateIssuerCert)
	    throws PKNetException {
		X509Certificate[] anchors = (trusted != null ? trusted : trustedCertificates).getList(0);
		List<X509Certificate> path = new ArrayList<X509Certificate>();
		path.add(cert);
		X509Certificate current = cert;
		while (!contains(anchors, current)) {
			X509Certificate issuer = findIssuer(current, anchors, path);
			if (issuer == null && certificates != null)
				issuer = findIssuer(current, certificates, path);
			if (issuer == null) {
				PKNet.trace("PathValidator: no trusted issuer for " + current.getSubjectDN());
				return new Chain(toArray(path), 3, "No chain to a trusted certificate for " + current.getSubjectDN());
			}
			path.add(issuer);
			current = issuer;
		}
		X509Certificate[] chain = toArray(path);
		int checked = mode == 2 ? chain.length : 1;
		for (int i = 0; i < checked; i++) {
			try {
				if (date != null)
					chain[i].checkValidity(date);
				else
					chain[i].checkValidity();
			}
			catch (CertificateExpiredException e) {
				return new Chain(chain, 1, "Certificate expired: " + chain[i].getSubjectDN());
			}
			catch (CertificateNotYetValidException e) {
				return new Chain(chain, 2, "Certificate not yet valid: " + chain[i].getSubjectDN());
			}
		}
		if (revocationChecker != null) {
			CertificateStatus status = revocationChecker.getStatus(chain, date, evaluateIssuerCert);
			if (status.getCertStatus() != 0)
				return new Chain(chain, status.getCertStatus(), status.getCertStatusInfo());
		}
		if (crlStatusVerifier != null)
			crlStatusVerifier.getStatusCRL(chain, date, evaluateIssuerCert);
		return new Chain(chain, 0, "");
	}

	// the certificate among the candidates (not yet in the path) whose subject is cert's issuer and whose key verifies cert
	private static X509Certificate findIssuer(X509Certificate cert, X509Certificate[] candidates, List<X509Certificate> path) {
		for (int i = 0; i < candidates.length; i++) {
			if (path.contains(candidates[i]) || !candidates[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				continue;
			try {
				cert.verify(candidates[i].getPublicKey());
				return candidates[i];
			}
			catch (Exception notIssuer) {
				// same name, another key: try the next one
			}
		}
		return null;
	}

	private static boolean contains(X509Certificate[] certificates, X509Certificate cert) {
		for (int i = 0; i < certificates.length; i++)
			if (certificates[i].equals(cert))
				return true;
		return false;
	}

	private static X509Certificate[] toArray(List<X509Certificate> path) {
		return path.toArray(new X509Certificate[path.size()]);
	}
}
