package com.elbedex.pknet;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CRLDistributionPoints;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;

/**
 * Checks certificates against the CRL named in their CRL distribution points extension.
 * Errors: 1042 when no CRL can be obtained, 1043 when the CRL is not the issuer's, 1045 when the certificate
 * is revoked at the date.
 */
public class CRLStatusVerifier
{
	/**
	 * Fetches the CRL of chain[0] and checks that it is signed by chain[1] and does not revoke chain[0] at the
	 * date; with evaluateIssuerCert the issuers up to (not including) the last certificate are checked the same way.
	 *
	 * @param chain the certificate first, then its issuers
	 * @param date the date of interest, or null for now
	 * @return the CRL of chain[0]
	 */
	public X509CRL getStatusCRL(X509Certificate[] chain, Date date, boolean evaluateIssuerCert) throws PKNetException {
		X509CRL crl = checkCertificate(chain[0], chain.length > 1 ? chain[1] : chain[0], date);
		if (evaluateIssuerCert)
			for (int i = 1; i < chain.length - 1; i++)
				checkCertificate(chain[i], chain[i + 1], date);
		return crl;
	}

	private X509CRL checkCertificate(X509Certificate cert, X509Certificate issuer, Date date) throws PKNetException {
		X509CRL crl = fetchCRL(cert);
		checkCRL(crl, cert, issuer, date);
		return crl;
	}

	/** Checks that the CRL is signed by the issuer and does not revoke the certificate at the date (null: now). */
	static void checkCRL(X509CRL crl, X509Certificate cert, X509Certificate issuer, Date date) throws PKNetException {
		if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
			throw new PKNetException(1043, "The CRL of " + cert.getSubjectDN() + " is not issued by " + issuer.getSubjectDN());
		try {
			crl.verify(issuer.getPublicKey());
		}
		catch (Exception e) {
			throw new PKNetException(1043, "The CRL of " + cert.getSubjectDN() + " does not verify: " + e.getMessage());
		}
		X509CRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());
		// a certificate revoked only after the date of interest was good at that date
		if (entry != null && (date == null || !date.before(entry.getRevocationDate())))
			throw new PKNetException(1045, "Certificate " + cert.getSubjectDN() + " revoked on " + entry.getRevocationDate());
		PKNet.trace("CRL check passed for " + cert.getSubjectDN());
	}

	// the CRL from the first distribution point URI that gives one
	private X509CRL fetchCRL(X509Certificate cert) throws PKNetException {
		CRLDistributionPoints crlDistPoints;
		try {
			crlDistPoints = (CRLDistributionPoints) cert.getExtension(new CRLDistributionPoints().getObjectID());
		}
		catch (Exception e) {
			throw new PKNetException(1042, "Bad CRL distribution points in " + cert.getSubjectDN() + ": " + e.getMessage());
		}
		if (crlDistPoints == null)
			throw new PKNetException(1042, "No CRL distribution point in " + cert.getSubjectDN());
		String error = "";
		Enumeration<DistributionPoint> points = crlDistPoints.getDistributionPoints();
		while (points.hasMoreElements()) {
			String[] uris = points.nextElement().getDistributionPointNameURIs();
			for (int i = 0; i < uris.length; i++) {
				PKNet.trace("Fetching CRL " + uris[i]);
				try (InputStream in = new URL(uris[i]).openStream()) {
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int got = in.read(buf); got > 0; got = in.read(buf))
						data.write(buf, 0, got);
					return new X509CRL(data.toByteArray());
				}
				catch (Exception e) {
					error = uris[i] + ": " + e.getMessage();
					PKNet.errorTrace("Cannot get CRL " + error);
				}
			}
		}
		throw new PKNetException(1042, "Cannot get the CRL of " + cert.getSubjectDN() + " " + error);
	}
}
