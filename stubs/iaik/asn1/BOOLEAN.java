/*
 * Stand-in for IAIK-JCE iaik.asn1.BOOLEAN: an ASN.1 BOOLEAN, backed by BouncyCastle ASN1Boolean.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;

public class BOOLEAN extends ASN1Object {

	private final boolean value;

	public BOOLEAN(boolean value) {
		this.value = value;
	}

	@Override
	public ASN getAsnType() {
		return ASN.of(BERTags.UNIVERSAL, BERTags.BOOLEAN);
	}

	@Override
	protected ASN1Primitive build() {
		return ASN1Boolean.getInstance(value);
	}
}
