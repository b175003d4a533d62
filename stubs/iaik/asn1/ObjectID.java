/*
 * Stand-in for IAIK-JCE iaik.asn1.ObjectID: an ASN.1 OBJECT IDENTIFIER, backed by BouncyCastle
 * ASN1ObjectIdentifier. Any string is accepted; one that is no valid OID matches no other OID and fails
 * only when it is encoded.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

public class ObjectID extends ASN1Object {

	public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName");
	public static final ObjectID surName = new ObjectID("2.5.4.4", "surName");
	public static final ObjectID givenName = new ObjectID("2.5.4.42", "givenName");
	public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");

	private final String id;
	private final String name;

	public ObjectID(String id) {
		this(id, null);
	}

	public ObjectID(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The dotted form, e.g. "2.5.4.3". */
	public String getID() {
		return id;
	}

	/** The name given to the constructor, else a known display name, else the dotted form. */
	public String getName() {
		if (name != null && name.length() > 0) {
			return name;
		}
		if (ASN1ObjectIdentifier.tryFromID(id) != null) {
			ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(id);
			String known = BCStyle.INSTANCE.oidToDisplayName(oid);
			return known != null ? known : new DefaultAlgorithmNameFinder().getAlgorithmName(oid);
		}
		return id;
	}

	@Override
	public ASN getAsnType() {
		return ASN.OBJECT_ID;
	}

	@Override
	protected ASN1Primitive build() {
		return new ASN1ObjectIdentifier(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ObjectID && id.equals(((ObjectID) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
