/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.MessageImprint: the hash algorithm and hash of the time-stamped data
 * (RFC 3161), backed by BouncyCastle's asn1.tsp.MessageImprint. Equal if algorithm (NULL and absent
 * parameters count as equal) and hash are equal.
 * Bridge: MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint) and toMessageImprint().
 */
package iaik.tsa.asn1;

import java.util.Arrays;

import iaik.asn1.structures.AlgorithmID;

public class MessageImprint {

	private final AlgorithmID hashAlgorithm;
	private final byte[] hashedMessage;

	public MessageImprint(AlgorithmID hashAlgorithm, byte[] hashedMessage) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashedMessage = hashedMessage.clone();
	}

	/** Bridge: from a BouncyCastle MessageImprint. */
	public MessageImprint(org.bouncycastle.asn1.tsp.MessageImprint imprint) {
		this(new AlgorithmID(imprint.getHashAlgorithm()), imprint.getHashedMessage());
	}

	/** Bridge: as a BouncyCastle MessageImprint. */
	public org.bouncycastle.asn1.tsp.MessageImprint toMessageImprint() {
		return new org.bouncycastle.asn1.tsp.MessageImprint(hashAlgorithm.toAlgorithmIdentifier(), hashedMessage);
	}

	public AlgorithmID getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] getHashedMessage() {
		return hashedMessage.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MessageImprint)) {
			return false;
		}
		MessageImprint other = (MessageImprint) obj;
		return hashAlgorithm.equals(other.hashAlgorithm) && Arrays.equals(hashedMessage, other.hashedMessage);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(hashedMessage);
	}

	@Override
	public String toString() {
		return hashAlgorithm + ": " + org.bouncycastle.util.encoders.Hex.toHexString(hashedMessage);
	}
}
