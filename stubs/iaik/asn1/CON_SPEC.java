/*
 * Stand-in for IAIK-JCE iaik.asn1.CON_SPEC: a context specific constructed [n], backed by BouncyCastle
 * (DERTaggedObject). Its content is the concatenation of its components (one component: an explicit tag).
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class CON_SPEC extends ASN1Object {

	private final int tag;

	public CON_SPEC(int tag, ASN1Object first) {
		this.tag = tag;
		components = new ArrayList<>();
		components.add(first);
	}

	/** A decoded [tag]; a primitive (implicitly tagged) one has no components. */
	CON_SPEC(int tag) {
		this.tag = tag;
		components = new ArrayList<>();
	}

	@Override
	public ASN getAsnType() {
		return ASN.of(BERTags.CONTEXT_SPECIFIC, tag);
	}

	@Override
	protected ASN1Primitive build() {
		if (components.size() == 1) {
			return new DERTaggedObject(true, tag, components.get(0).toASN1Primitive());
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (ASN1Object component : components) {
			v.add(component.toASN1Primitive());
		}
		return new DERTaggedObject(false, tag, new DERSequence(v));
	}

	@Override
	void encode(OutputStream out) throws IOException, CodingException {
		if (decoded != null) {
			super.encode(out);
			return;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		encodeComponents(content);
		DerCoder.writeHeader(out, BERTags.CONTEXT_SPECIFIC | BERTags.CONSTRUCTED, tag, content.size());
		content.writeTo(out);
	}
}
