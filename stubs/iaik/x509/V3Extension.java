/*
 * Stand-in for IAIK-JCE iaik.x509.V3Extension: an X.509 v3 extension, the base of the extension classes,
 * parsed with BouncyCastle. An extension of an unknown type is a plain V3Extension.
 * Bridge: getInstance(org.bouncycastle.asn1.x509.Extension).
 */
package iaik.x509;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Extension;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;

public class V3Extension {

	private final ObjectID oid;
	/** The decoded extnValue, null for an extension built empty. */
	private ASN1Primitive value;

	protected V3Extension(ObjectID oid) {
		this.oid = oid;
	}

	/** Bridge: the stand-in for a BouncyCastle extension (the right subclass for the known types). */
	public static V3Extension getInstance(Extension extension) throws X509ExtensionInitException {
		String id = extension.getExtnId().getId();
		V3Extension result;
		switch (id) {
		case "2.5.29.15":
			result = new KeyUsage();
			break;
		case "2.5.29.37":
			result = new ExtendedKeyUsage();
			break;
		case "2.5.29.32":
			result = new CertificatePolicies();
			break;
		case "1.3.6.1.5.5.7.1.1":
			result = new AuthorityInfoAccess();
			break;
		case "2.5.29.31":
			result = new CRLDistributionPoints();
			break;
		default:
			result = new V3Extension(new ObjectID(id));
		}
		try {
			result.value = extension.getParsedValue().toASN1Primitive();
			result.init(result.value);
		} catch (RuntimeException e) {
			throw new X509ExtensionInitException("cannot parse extension " + id + ": " + e.getMessage());
		}
		return result;
	}

	/** Reads the extension's fields from its value; a subclass throws a RuntimeException for a bad value. */
	protected void init(ASN1Primitive value) {
	}

	public ObjectID getObjectID() {
		return oid;
	}

	/** The decoded extnValue. */
	public ASN1Object toASN1Object() throws X509ExtensionException {
		if (value == null) {
			throw new X509ExtensionException("extension " + oid + " has no value");
		}
		return DerCoder.fromASN1(value);
	}
}
