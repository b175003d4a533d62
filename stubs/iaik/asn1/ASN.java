/*
 * Stand-in for IAIK-JCE iaik.asn1.ASN: the type (tag class and tag number) of an ASN.1 object.
 * Tag classes are BouncyCastle's BERTags values.
 */
package iaik.asn1;

import org.bouncycastle.asn1.BERTags;

public final class ASN {

	/** Universal 16. Decoded and built sequences return this very instance. */
	public static final ASN SEQUENCE = new ASN(BERTags.UNIVERSAL, BERTags.SEQUENCE, "SEQUENCE");
	static final ASN INTEGER = new ASN(BERTags.UNIVERSAL, BERTags.INTEGER, "INTEGER");
	static final ASN OCTET_STRING = new ASN(BERTags.UNIVERSAL, BERTags.OCTET_STRING, "OCTET STRING");
	static final ASN OBJECT_ID = new ASN(BERTags.UNIVERSAL, BERTags.OBJECT_IDENTIFIER, "OBJECT IDENTIFIER");
	static final ASN IA5_STRING = new ASN(BERTags.UNIVERSAL, BERTags.IA5_STRING, "IA5String");

	private final int tagClass;
	private final int tag;
	private final String name;

	private ASN(int tagClass, int tag, String name) {
		this.tagClass = tagClass;
		this.tag = tag;
		this.name = name;
	}

	/** The type with this tag class and number; the shared instance for the types above. */
	static ASN of(int tagClass, int tag) {
		for (ASN known : new ASN[] { SEQUENCE, INTEGER, OCTET_STRING, OBJECT_ID, IA5_STRING }) {
			if (known.tagClass == tagClass && known.tag == tag) {
				return known;
			}
		}
		String prefix = tagClass == BERTags.CONTEXT_SPECIFIC ? "CON_SPEC" : tagClass == BERTags.UNIVERSAL ? "UNIVERSAL" : "TAG";
		return new ASN(tagClass, tag, prefix + " [" + tag + "]");
	}

	/** The bare tag number, e.g. 16 for SEQUENCE or 0 for a context specific [0]. */
	public int getTag() {
		return tag;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ASN && ((ASN) obj).tag == tag && ((ASN) obj).tagClass == tagClass;
	}

	@Override
	public int hashCode() {
		return tagClass * 31 + tag;
	}

	@Override
	public String toString() {
		return name;
	}
}
