/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.TimeStampReq: an RFC 3161 time-stamp request (version 1, message
 * imprint, optional policy and nonce, certReq), encoded with BouncyCastle's asn1.tsp.TimeStampReq.
 */
package iaik.tsa.asn1;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import iaik.asn1.ObjectID;

public class TimeStampReq {

	private final MessageImprint messageImprint;
	private ObjectID policy;
	private BigInteger nonce;
	private boolean certReq;

	/** A request to time-stamp the data with this hash (no policy, no nonce, certReq false). */
	public TimeStampReq(MessageImprint messageImprint) {
		this.messageImprint = messageImprint;
	}

	public MessageImprint getMessageImprint() {
		return messageImprint;
	}

	/** The nonce the TSA must put into the token; null for none. */
	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	/** Whether the TSA must put its certificate into the token. */
	public void setCertReq(boolean certReq) {
		this.certReq = certReq;
	}

	/** The policy the TSA must time-stamp under; null for the TSA's default. */
	public void setTSAPolicyID(ObjectID policy) {
		this.policy = policy;
	}

	/** The DER encoding. A policy that is no valid OID fails here (IllegalArgumentException). */
	public byte[] getEncoded() {
		try {
			return new org.bouncycastle.asn1.tsp.TimeStampReq(messageImprint.toMessageImprint(),
					policy == null ? null : new ASN1ObjectIdentifier(policy.getID()),
					nonce == null ? null : new ASN1Integer(nonce), certReq ? ASN1Boolean.TRUE : null, null)
					.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException("cannot encode the time-stamp request: " + e.getMessage(), e);
		}
	}
}
