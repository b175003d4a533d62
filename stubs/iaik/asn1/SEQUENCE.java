/*
 * Stand-in for IAIK-JCE iaik.asn1.SEQUENCE: an ASN.1 SEQUENCE, backed by BouncyCastle (DERSequence/BERSequence).
 * With indefinite length it is written component by component (BER), so streamed components and
 * encode listeners work.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;

public class SEQUENCE extends ASN1Object {

	public SEQUENCE() {
		this(false);
	}

	public SEQUENCE(boolean indefiniteLength) {
		components = new ArrayList<>();
		this.indefiniteLength = indefiniteLength;
	}

	@Override
	public ASN getAsnType() {
		return ASN.SEQUENCE;
	}

	@Override
	protected ASN1Primitive build() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (ASN1Object component : components) {
			v.add(component.toASN1Primitive());
		}
		return indefiniteLength ? new BERSequence(v) : new DERSequence(v);
	}

	@Override
	void encode(OutputStream out) throws IOException, CodingException {
		if (indefiniteLength) {
			DerCoder.writeHeader(out, BERTags.CONSTRUCTED, BERTags.SEQUENCE, -1);
			encodeComponents(out);
			out.write(0);
			out.write(0);
		} else {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			encodeComponents(content);
			DerCoder.writeHeader(out, BERTags.CONSTRUCTED, BERTags.SEQUENCE, content.size());
			content.writeTo(out);
		}
	}
}
