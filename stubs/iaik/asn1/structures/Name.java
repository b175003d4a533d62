/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.Name: an X.500 distinguished name, backed by BouncyCastle
 * X500Name. getName() renders it with BCStyle's short keywords (CN, SERIALNUMBER, O, OU, C, GIVENNAME,
 * SURNAME, ...), comma separated. Bridge: Name(X500Name) and toX500Name().
 */
package iaik.asn1.structures;

import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import iaik.asn1.ObjectID;

public class Name implements Principal {

	private final X500Name name;

	/** Bridge: from a BouncyCastle X500Name. */
	public Name(X500Name name) {
		this.name = X500Name.getInstance(BCStyle.INSTANCE, name);
	}

	/** Bridge: as a BouncyCastle X500Name. */
	public X500Name toX500Name() {
		return name;
	}

	/** The value of the first attribute of this type, or null if there is none. */
	public String getRDN(ObjectID type) {
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.tryFromID(type.getID());
		if (oid == null) {
			return null;
		}
		for (RDN rdn : name.getRDNs()) {
			for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
				if (atv.getType().equals(oid)) {
					ASN1Encodable value = atv.getValue();
					return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
				}
			}
		}
		return null;
	}

	/** The name with short keywords, e.g. "C=IT,O=Example,CN=Mario Rossi". */
	@Override
	public String getName() {
		return name.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Name && name.equals(((Name) obj).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
