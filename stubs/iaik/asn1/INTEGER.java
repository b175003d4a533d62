/*
 * Stand-in for IAIK-JCE iaik.asn1.INTEGER: an ASN.1 INTEGER, backed by BouncyCastle ASN1Integer.
 */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

public class INTEGER extends ASN1Object {

	private final BigInteger value;

	public INTEGER(int value) {
		this(BigInteger.valueOf(value));
	}

	public INTEGER(BigInteger value) {
		this.value = value;
	}

	@Override
	public ASN getAsnType() {
		return ASN.INTEGER;
	}

	@Override
	protected ASN1Primitive build() {
		return new ASN1Integer(value);
	}
}
