/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.DistributionPoint (an entry of CRLDistributionPoints), backed by
 * BouncyCastle DistributionPoint.
 */
package iaik.asn1.structures;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class DistributionPoint {

	private final org.bouncycastle.asn1.x509.DistributionPoint point;

	/** Bridge: from a BouncyCastle DistributionPoint. */
	public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint point) {
		this.point = point;
	}

	/** The URIs of the distribution point's full name (an empty array if it has none). */
	public String[] getDistributionPointNameURIs() {
		List<String> uris = new ArrayList<>();
		DistributionPointName name = point.getDistributionPoint();
		if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
			for (org.bouncycastle.asn1.x509.GeneralName generalName : GeneralNames.getInstance(name.getName()).getNames()) {
				if (generalName.getTagNo() == org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier) {
					uris.add(ASN1IA5String.getInstance(generalName.getName()).getString());
				}
			}
		}
		return uris.toArray(new String[0]);
	}
}
