/*
 * Stand-in for IAIK-CMS iaik.cms.DigestInfo: the PKCS#1 DigestInfo (digest algorithm and digest value),
 * backed by BouncyCastle DigestInfo. The encoding writes absent algorithm parameters as NULL or leaves
 * them out, as the AlgorithmID is set (encodeAbsentParametersAsNull).
 */
package iaik.cms;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {

	private final AlgorithmID digestAlgorithm;
	private final byte[] digest;

	public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
		this.digestAlgorithm = digestAlgorithm;
		this.digest = digest;
	}

	/** Decodes a DER encoded DigestInfo; absent parameters stay absent when it is encoded again. */
	public DigestInfo(byte[] encoded) throws CodingException {
		org.bouncycastle.asn1.x509.DigestInfo info;
		try {
			info = org.bouncycastle.asn1.x509.DigestInfo.getInstance(encoded);
		} catch (RuntimeException e) {
			throw new CodingException("not a DigestInfo: " + e.getMessage());
		}
		if (info == null) {
			throw new CodingException("not a DigestInfo: no data");
		}
		AlgorithmIdentifier algorithm = info.getAlgorithmId();
		digestAlgorithm = new AlgorithmID(algorithm);
		if (algorithm.getParameters() == null) {
			digestAlgorithm.encodeAbsentParametersAsNull(false);
		}
		digest = info.getDigest();
	}

	/** The DER encoding. */
	public byte[] toByteArray() {
		try {
			return new org.bouncycastle.asn1.x509.DigestInfo(digestAlgorithm.toAlgorithmIdentifier(), digest)
					.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new IllegalStateException("cannot encode the DigestInfo: " + e.getMessage(), e);
		}
	}

	public AlgorithmID getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public byte[] getDigest() {
		return digest;
	}
}
