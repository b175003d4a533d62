/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.SingleResponse: the status of one certificate in an OCSP response,
 * read from BouncyCastle's asn1.ocsp.SingleResponse.
 */
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;

public class SingleResponse {

	private final CertID certID;
	private final CertStatus certStatus;
	private final Date nextUpdate;

	SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse single) throws ParseException {
		certID = new CertID(single.getCertID());
		certStatus = new CertStatus(single.getCertStatus());
		nextUpdate = single.getNextUpdate() == null ? null : single.getNextUpdate().getDate();
	}

	CertID getCertID() {
		return certID;
	}

	public CertStatus getCertStatus() {
		return certStatus;
	}

	/** The time by which newer information will be available, null if the responder gives none. */
	public Date getNextUpdate() {
		return nextUpdate;
	}
}
