/*
 * Stand-in for IAIK-JCE iaik.asn1.IA5String: an ASN.1 IA5String, backed by BouncyCastle DERIA5String.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;

public class IA5String extends ASN1Object {

	private final String value;

	public IA5String(String value) {
		this.value = value;
	}

	@Override
	public ASN getAsnType() {
		return ASN.IA5_STRING;
	}

	@Override
	protected ASN1Primitive build() {
		return new DERIA5String(value);
	}
}
