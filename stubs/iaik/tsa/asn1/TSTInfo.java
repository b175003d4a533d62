/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.TSTInfo: the content of a time-stamp token (RFC 3161), backed by
 * BouncyCastle's asn1.tsp.TSTInfo. Bridge: TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo).
 */
package iaik.tsa.asn1;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import iaik.asn1.ObjectID;

public class TSTInfo {

	/** id-ct-TSTInfo, the content type of a time-stamp token. */
	public static final ObjectID id_ct_TSTInfo = new ObjectID("1.2.840.113549.1.9.16.1.4", "id-ct-TSTInfo");

	private final org.bouncycastle.asn1.tsp.TSTInfo info;

	/** Bridge: from a BouncyCastle TSTInfo. */
	public TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo info) {
		this.info = info;
	}

	public MessageImprint getMessageImprint() {
		return new MessageImprint(info.getMessageImprint());
	}

	/** The policy under which the token was made. */
	public ObjectID getTSAPolicyID() {
		return new ObjectID(info.getPolicy().getId());
	}

	/** The serial number the TSA gave the token. */
	public BigInteger getSerialNumber() {
		return info.getSerialNumber().getValue();
	}

	/** The time of the time stamp. */
	public Date getGenTime() {
		try {
			return info.getGenTime().getDate();
		} catch (ParseException e) {
			throw new IllegalStateException("bad genTime: " + e.getMessage(), e);
		}
	}
}
