/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.PolicyInformation (an entry of CertificatePolicies), backed by
 * BouncyCastle PolicyInformation.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {

	private final org.bouncycastle.asn1.x509.PolicyInformation information;

	/** Bridge: from a BouncyCastle PolicyInformation. */
	public PolicyInformation(org.bouncycastle.asn1.x509.PolicyInformation information) {
		this.information = information;
	}

	public ObjectID getPolicyIdentifier() {
		return new ObjectID(information.getPolicyIdentifier().getId());
	}
}
