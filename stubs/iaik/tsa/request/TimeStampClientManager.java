/*
 * Stand-in for IAIK-TSP iaik.tsa.request.TimeStampClientManager: the client side of RFC 3161; decodes the
 * responses a TSA sends back.
 */
package iaik.tsa.request;

import iaik.tsa.TsaCodingException;
import iaik.tsa.asn1.TimeStampResp;

public class TimeStampClientManager {

	public TimeStampClientManager() {
	}

	/** Decodes a DER encoded TimeStampResp (not a bare token). */
	public TimeStampResp decodeTimeStampResp(byte[] encoded) throws TsaCodingException {
		return new TimeStampResp(encoded);
	}
}
