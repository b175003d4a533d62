/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.CertificatePolicies (2.5.29.32), parsed with BouncyCastle.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;

/**
 * Policies come only from parsing in init; unlike IAIK, no constructor takes PolicyInformation
 * entries.
 */
public class CertificatePolicies extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

	private PolicyInformation[] policyInformation = new PolicyInformation[0];

	public CertificatePolicies() {
		super(oid);
	}

	@Override
	protected void init(ASN1Primitive value) {
		org.bouncycastle.asn1.x509.PolicyInformation[] infos = org.bouncycastle.asn1.x509.CertificatePolicies
				.getInstance(value).getPolicyInformation();
		policyInformation = new PolicyInformation[infos.length];
		for (int i = 0; i < infos.length; i++) {
			policyInformation[i] = new PolicyInformation(infos[i]);
		}
	}

	public PolicyInformation[] getPolicyInformation() {
		return policyInformation.clone();
	}
}
