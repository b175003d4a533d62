/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.CRLDistPointsSyntax: the common base of CRL distribution point
 * extensions, parsed with BouncyCastle CRLDistPoint.
 */
package iaik.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

public abstract class CRLDistPointsSyntax extends V3Extension {

	private final Vector<DistributionPoint> distributionPoints = new Vector<>();

	protected CRLDistPointsSyntax(ObjectID oid) {
		super(oid);
	}

	@Override
	protected void init(ASN1Primitive value) {
		for (org.bouncycastle.asn1.x509.DistributionPoint point : CRLDistPoint.getInstance(value).getDistributionPoints()) {
			distributionPoints.add(new DistributionPoint(point));
		}
	}

	/** The DistributionPoint entries. */
	public Enumeration<DistributionPoint> getDistributionPoints() {
		return distributionPoints.elements();
	}
}
