/*
 * Stand-in for IAIK-JCE iaik.asn1.UTF8String: an ASN.1 UTF8String, backed by BouncyCastle DERUTF8String.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERUTF8String;

public class UTF8String extends ASN1Object {

	private final String value;

	public UTF8String(String value) {
		this.value = value;
	}

	@Override
	public ASN getAsnType() {
		return ASN.of(BERTags.UNIVERSAL, BERTags.UTF8_STRING);
	}

	@Override
	protected ASN1Primitive build() {
		return new DERUTF8String(value);
	}
}
