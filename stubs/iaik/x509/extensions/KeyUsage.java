/*
 * Stand-in for IAIK-JCE iaik.x509.extensions.KeyUsage (2.5.29.15), parsed with BouncyCastle.
 */
package iaik.x509.extensions;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class KeyUsage extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.5.29.15", "KeyUsage");

	private int bits;

	public KeyUsage() {
		super(oid);
	}

	@Override
	protected void init(ASN1Primitive value) {
		ASN1BitString bitString = ASN1BitString.getInstance(value);
		byte[] bytes = bitString.getBytes();
		int count = bytes.length * 8 - bitString.getPadBits();
		bits = 0;
		for (int i = 0; i < count && i < 32; i++) {
			if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
				bits |= 1 << i;
			}
		}
	}

	/** Bit i of the KeyUsage BIT STRING as 1 &lt;&lt; i: digitalSignature 1, nonRepudiation 2, keyEncipherment 4, ... */
	public int get() {
		return bits;
	}
}
