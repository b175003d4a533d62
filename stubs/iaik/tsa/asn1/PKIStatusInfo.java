/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.PKIStatusInfo: the status of an RFC 3161 response with its optional
 * text and failure bits, read from BouncyCastle's asn1.cmp.PKIStatusInfo.
 */
package iaik.tsa.asn1;

import org.bouncycastle.asn1.cmp.PKIFreeText;

public class PKIStatusInfo {

	private final PKIStatus status;
	private String statusString;
	/** The numbers of the PKIFailureInfo bits that are set (RFC 3161: 0 badAlg, 2 badRequest, 25 systemFailure, ...). */
	private String failInfo;

	public PKIStatusInfo(PKIStatus status) {
		this.status = status;
	}

	PKIStatusInfo(org.bouncycastle.asn1.cmp.PKIStatusInfo info) {
		status = new PKIStatus(info.getStatus().intValue());
		PKIFreeText text = info.getStatusString();
		if (text != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < text.size(); i++) {
				sb.append(i > 0 ? "; " : "").append(text.getStringAtUTF8(i).getString());
			}
			statusString = sb.toString();
		}
		if (info.getFailInfo() != null) {
			byte[] bits = info.getFailInfo().getBytes();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bits.length * 8; i++) {
				if ((bits[i / 8] & (0x80 >> (i % 8))) != 0) {
					sb.append(sb.length() > 0 ? " " : "").append(i);
				}
			}
			failInfo = sb.toString();
		}
	}

	/** True for granted and grantedWithMods. */
	boolean isGranted() {
		return status.getStatus() == 0 || status.getStatus() == 1;
	}

	/** The status, the TSA's text and failure bits, e.g. "rejection: unknown policy (failInfo 15)". */
	@Override
	public String toString() {
		return status + (statusString != null ? ": " + statusString : "")
				+ (failInfo != null ? " (failInfo " + failInfo + ")" : "");
	}
}
