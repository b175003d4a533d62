/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.TimeStampResp: an RFC 3161 time-stamp response (status and, if
 * granted, the token), parsed with BouncyCastle's asn1.tsp.TimeStampResp.
 */
package iaik.tsa.asn1;

import iaik.asn1.DerCoder;
import iaik.tsa.TsaCodingException;

public class TimeStampResp {

	private final PKIStatusInfo status;
	private TimeStampToken timeStampToken;

	public TimeStampResp(PKIStatusInfo status) {
		this.status = status;
	}

	/** Parses a DER encoded TimeStampResp; a token in a response that was not granted is ignored. */
	public TimeStampResp(byte[] encoded) throws TsaCodingException {
		org.bouncycastle.asn1.tsp.TimeStampResp resp;
		try {
			resp = org.bouncycastle.asn1.tsp.TimeStampResp.getInstance(encoded);
			status = new PKIStatusInfo(resp.getStatus());
		} catch (RuntimeException e) {
			throw new TsaCodingException("not a time-stamp response: " + e.getMessage());
		}
		if (status.isGranted()) {
			if (resp.getTimeStampToken() == null) {
				throw new TsaCodingException("the time-stamp response is granted but holds no token");
			}
			timeStampToken = new TimeStampToken(DerCoder.fromASN1(resp.getTimeStampToken()));
		}
	}

	public void setTimeStampToken(TimeStampToken timeStampToken) {
		this.timeStampToken = timeStampToken;
	}

	/** The token, null if the request was not granted. */
	public TimeStampToken getTimeStampToken() {
		return timeStampToken;
	}

	/** The status with the TSA's text, e.g. to report why a request was rejected. */
	public PKIStatusInfo getPKIStatusInfo() {
		return status;
	}
}
