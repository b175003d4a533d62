/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.AlgorithmID: an algorithm identifier (OID and parameters),
 * backed by BouncyCastle AlgorithmIdentifier, with JCA names from a small table or BouncyCastle's
 * DefaultAlgorithmNameFinder. Bridge: AlgorithmID(AlgorithmIdentifier) and toAlgorithmIdentifier().
 */
package iaik.asn1.structures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

public class AlgorithmID implements Cloneable {

	/** OID and JCA name of the algorithms known by name. */
	private static final String[][] NAMES = {
		{ "1.2.840.113549.2.2", "MD2" },
		{ "1.2.840.113549.2.5", "MD5" },
		{ "1.3.14.3.2.26", "SHA-1" },
		{ "2.16.840.1.101.3.4.2.4", "SHA-224" },
		{ "2.16.840.1.101.3.4.2.1", "SHA-256" },
		{ "2.16.840.1.101.3.4.2.2", "SHA-384" },
		{ "2.16.840.1.101.3.4.2.3", "SHA-512" },
		{ "1.3.36.3.2.2", "RIPEMD128" },
		{ "1.3.36.3.2.1", "RIPEMD160" },
		{ "1.2.840.113549.1.1.1", "RSA" },
		{ "1.2.840.113549.1.1.5", "SHA1withRSA" },
		{ "1.2.840.113549.1.1.14", "SHA224withRSA" },
		{ "1.2.840.113549.1.1.11", "SHA256withRSA" },
		{ "1.2.840.113549.1.1.12", "SHA384withRSA" },
		{ "1.2.840.113549.1.1.13", "SHA512withRSA" },
		{ "1.2.840.113549.1.1.10", "RSASSA-PSS" },
		{ "1.2.840.10045.4.3.2", "SHA256withECDSA" },
		{ "1.2.840.10045.4.3.3", "SHA384withECDSA" },
		{ "1.2.840.10045.4.3.4", "SHA512withECDSA" },
	};

	public static final AlgorithmID md2 = new AlgorithmID("1.2.840.113549.2.2");
	public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5");
	public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26");
	public static final AlgorithmID sha224 = new AlgorithmID("2.16.840.1.101.3.4.2.4");
	public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1");
	public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2");
	public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3");
	public static final AlgorithmID ripeMd128 = new AlgorithmID("1.3.36.3.2.2");
	public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1");
	public static final AlgorithmID sha1WithRSAEncryption = new AlgorithmID("1.2.840.113549.1.1.5");

	private ObjectID algorithm;
	/** The parameters, null when absent. */
	private ASN1Object parameter;
	private boolean encodeAbsentParametersAsNull = true;

	private AlgorithmID(String oid) {
		this.algorithm = new ObjectID(oid);
	}

	/** Bridge: from a BouncyCastle AlgorithmIdentifier. */
	public AlgorithmID(AlgorithmIdentifier identifier) {
		this.algorithm = new ObjectID(identifier.getAlgorithm().getId());
		ASN1Encodable parameters = identifier.getParameters();
		this.parameter = parameters == null ? null : DerCoder.fromASN1(parameters);
	}

	/** The algorithm with this JCA name (e.g. "SHA-256", "SHA256"), or null if the name is not known. */
	public static AlgorithmID getAlgorithmID(String name) {
		if (name == null) {
			return null;
		}
		for (String[] entry : NAMES) {
			if (entry[1].equalsIgnoreCase(name) || entry[1].replace("-", "").equalsIgnoreCase(name)) {
				return new AlgorithmID(entry[0]);
			}
		}
		return null;
	}

	/** The JCA name, e.g. "SHA-256" (usable with MessageDigest.getInstance) or "SHA256withRSA"; interned. */
	public String getName() {
		for (String[] entry : NAMES) {
			if (entry[0].equals(algorithm.getID())) {
				return entry[1];
			}
		}
		ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.tryFromID(algorithm.getID());
		return (oid == null ? algorithm.getID() : new DefaultAlgorithmNameFinder().getAlgorithmName(oid)).intern();
	}

	/** The name of the JCA implementation; the same interned string as getName(). */
	public String getImplementationName() {
		return getName();
	}

	public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
		try {
			return MessageDigest.getInstance(getName());
		} catch (NoSuchAlgorithmException e) {
			// e.g. RIPEMD, which the JDK does not have
			return MessageDigest.getInstance(getName(), BouncyCastle.PROVIDER);
		}
	}

	public ObjectID getAlgorithm() {
		return algorithm;
	}

	/** The parameters, or null when they are absent. */
	public ASN1Object getParameter() {
		return parameter;
	}

	/** Whether absent parameters are written as NULL (the default) or left out. */
	public void encodeAbsentParametersAsNull(boolean asNull) {
		this.encodeAbsentParametersAsNull = asNull;
	}

	public ASN1Object toASN1Object() {
		return toASN1Object(encodeAbsentParametersAsNull);
	}

	public ASN1Object toASN1Object(boolean encodeAbsentParametersAsNull) {
		return DerCoder.fromASN1(toAlgorithmIdentifier(encodeAbsentParametersAsNull));
	}

	/** Bridge: as a BouncyCastle AlgorithmIdentifier, honouring encodeAbsentParametersAsNull. */
	public AlgorithmIdentifier toAlgorithmIdentifier() {
		return toAlgorithmIdentifier(encodeAbsentParametersAsNull);
	}

	private AlgorithmIdentifier toAlgorithmIdentifier(boolean absentAsNull) {
		ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithm.getID());
		if (parameter != null) {
			return new AlgorithmIdentifier(oid, parameter.toASN1Primitive());
		}
		return absentAsNull ? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Equal OIDs and equal parameters, where NULL and absent parameters count as equal. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AlgorithmID)) {
			return false;
		}
		AlgorithmID other = (AlgorithmID) obj;
		if (!algorithm.equals(other.algorithm)) {
			return false;
		}
		boolean absent = isNullOrAbsent(parameter);
		boolean otherAbsent = isNullOrAbsent(other.parameter);
		if (absent || otherAbsent) {
			return absent == otherAbsent;
		}
		return parameter.toASN1Primitive().equals(other.parameter.toASN1Primitive());
	}

	private static boolean isNullOrAbsent(ASN1Object parameter) {
		return parameter == null || parameter.toASN1Primitive() instanceof ASN1Null;
	}

	@Override
	public int hashCode() {
		return algorithm.hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

	/** BouncyCastle as a provider object (not registered), created on first use. */
	private static final class BouncyCastle {
		static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
	}
}
