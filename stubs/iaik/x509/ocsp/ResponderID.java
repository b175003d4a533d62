/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.ResponderID: the OCSP responder, by name or by the hash of its key,
 * read from BouncyCastle's asn1.ocsp.ResponderID.
 */
package iaik.x509.ocsp;

import iaik.asn1.structures.Name;

public class ResponderID {

	private final org.bouncycastle.asn1.ocsp.ResponderID responderID;

	ResponderID(org.bouncycastle.asn1.ocsp.ResponderID responderID) {
		this.responderID = responderID;
	}

	/** True if the responder is named, false if it is given by its key hash. */
	public boolean byName() {
		return responderID.getName() != null;
	}

	/** The responder's name, null if it is given by key hash. */
	public Name getName() {
		return responderID.getName() == null ? null : new Name(responderID.getName());
	}

	/** The SHA-1 hash of the responder's public key, null if it is given by name. */
	public byte[] getKeyHash() {
		return responderID.getKeyHash();
	}
}
