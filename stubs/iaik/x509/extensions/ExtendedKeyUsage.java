/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.ExtendedKeyUsage (2.5.29.37), parsed with BouncyCastle.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.KeyPurposeId;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/**
 * Purposes come only from parsing in init; unlike IAIK, no constructor or adder takes purpose
 * OIDs.
 */
public class ExtendedKeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");
	public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "ocspSigning");

	private ObjectID[] keyPurposeIDs = new ObjectID[0];

	public ExtendedKeyUsage() {
		super(oid);
	}

	@Override
	protected void init(ASN1Primitive value) {
		KeyPurposeId[] usages = org.bouncycastle.asn1.x509.ExtendedKeyUsage.getInstance(value).getUsages();
		keyPurposeIDs = new ObjectID[usages.length];
		for (int i = 0; i < usages.length; i++) {
			keyPurposeIDs[i] = new ObjectID(usages[i].getId());
		}
	}

	public ObjectID[] getKeyPurposeIDs() {
		return keyPurposeIDs.clone();
	}
}
