/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.AccessDescription (an entry of AuthorityInfoAccess), backed by
 * BouncyCastle AccessDescription.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class AccessDescription {

	private final org.bouncycastle.asn1.x509.AccessDescription description;

	/** Bridge: from a BouncyCastle AccessDescription. */
	public AccessDescription(org.bouncycastle.asn1.x509.AccessDescription description) {
		this.description = description;
	}

	public ObjectID getAccessMethod() {
		return new ObjectID(description.getAccessMethod().getId());
	}

	public GeneralName getAccessLocation() {
		return new GeneralName(description.getAccessLocation());
	}
}
