/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.AuthorityInfoAccess (1.3.6.1.5.5.7.1.1), parsed with
 * BouncyCastle AuthorityInformationAccess.
 */
package iaik.x509.extensions;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

/**
 * Entries come only from init, when V3Extension.getInstance parses a value; unlike IAIK, this stub
 * cannot add entries.
 */
public class AuthorityInfoAccess extends V3Extension {

	private static final ObjectID OID = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

	private final Vector<AccessDescription> accessDescriptions = new Vector<>();

	public AuthorityInfoAccess() {
		super(OID);
	}

	@Override
	protected void init(ASN1Primitive value) {
		for (org.bouncycastle.asn1.x509.AccessDescription description : AuthorityInformationAccess.getInstance(value)
				.getAccessDescriptions()) {
			accessDescriptions.add(new AccessDescription(description));
		}
	}

	/** The AccessDescription entries. */
	public Enumeration<AccessDescription> getAccessDescriptions() {
		return accessDescriptions.elements();
	}
}
