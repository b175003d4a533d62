/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.CertStatus: good (0), revoked (1, with RevokedInfo) or unknown (2),
 * read from BouncyCastle's asn1.ocsp.CertStatus.
 */
package iaik.x509.ocsp;

import java.text.ParseException;

public class CertStatus {

	private static final String[] NAMES = { "good", "revoked", "unknown" };

	private final int status;
	private final RevokedInfo revokedInfo;

	CertStatus(org.bouncycastle.asn1.ocsp.CertStatus certStatus) throws ParseException {
		status = certStatus.getTagNo();
		if (status < 0 || status > 2) {
			throw new ParseException("bad certificate status " + status, 0);
		}
		revokedInfo = status == 1
				? new RevokedInfo(org.bouncycastle.asn1.ocsp.RevokedInfo.getInstance(certStatus.getStatus()))
				: null;
	}

	/** 0 good, 1 revoked, 2 unknown. */
	public int getCertStatus() {
		return status;
	}

	public String getCertStatusName() {
		return NAMES[status];
	}

	/** The revocation time and reason, null unless revoked. */
	public RevokedInfo getRevokedInfo() {
		return revokedInfo;
	}

	@Override
	public String toString() {
		return revokedInfo == null ? getCertStatusName() : getCertStatusName() + " (" + revokedInfo + ")";
	}
}
