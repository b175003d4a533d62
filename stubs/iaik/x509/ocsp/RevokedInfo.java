/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.RevokedInfo: when (and why) a certificate was revoked, read from
 * BouncyCastle's asn1.ocsp.RevokedInfo.
 */
package iaik.x509.ocsp;

import java.text.ParseException;
import java.util.Date;

public class RevokedInfo {

	private final Date revocationTime;
	private final Integer reason;

	RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo info) throws ParseException {
		revocationTime = info.getRevocationTime().getDate();
		reason = info.getRevocationReason() == null ? null : info.getRevocationReason().getValue().intValue();
	}

	public Date getRevocationTime() {
		return revocationTime;
	}

	@Override
	public String toString() {
		return "revoked at " + revocationTime + (reason != null ? ", reason " + reason : "");
	}
}
