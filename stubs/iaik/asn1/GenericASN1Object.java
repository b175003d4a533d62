/*
 * Part of the stand-in for IAIK-JCE iaik.asn1: holds a decoded BouncyCastle object of a type the project
 * never names (SET, NULL, BOOLEAN, BIT STRING, times, other strings, application/private tags). A SET
 * lists its elements as components. Re-encodes to the same DER.
 */
package iaik.asn1;

import java.io.IOException;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;

public final class GenericASN1Object extends ASN1Object {

	private final ASN type;
	private final ASN1Primitive primitive;

	GenericASN1Object(ASN1Primitive primitive) {
		this.primitive = primitive;
		decoded = primitive;
		if (primitive instanceof ASN1Set) {
			components = new ArrayList<>();
			for (ASN1Encodable element : (ASN1Set) primitive) {
				components.add(DerCoder.fromASN1(element));
			}
		}
		try {
			byte[] encoding = primitive.getEncoded();
			int tag = encoding[0] & 0x1f;
			if (tag == 0x1f) {
				tag = 0;
				for (int i = 1; i < encoding.length; i++) {
					tag = (tag << 7) | (encoding[i] & 0x7f);
					if ((encoding[i] & 0x80) == 0) {
						break;
					}
				}
			}
			type = ASN.of(encoding[0] & 0xc0, tag);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public ASN getAsnType() {
		return type;
	}

	@Override
	public void addComponent(ASN1Object component) {
		throw new UnsupportedOperationException(type + " cannot be changed");
	}

	@Override
	protected ASN1Primitive build() {
		return primitive;
	}
}
