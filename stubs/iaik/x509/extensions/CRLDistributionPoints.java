/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.CRLDistributionPoints (2.5.29.31), parsed with BouncyCastle.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class CRLDistributionPoints extends CRLDistPointsSyntax {

	private static final ObjectID OID = new ObjectID("2.5.29.31", "CRLDistributionPoints");

	public CRLDistributionPoints() {
		super(OID);
	}
}
