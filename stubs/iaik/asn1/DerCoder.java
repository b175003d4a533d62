/*
 * Stand-in for IAIK-JCE iaik.asn1.DerCoder: DER encoding and decoding of the ASN.1 stand-ins, backed by
 * BouncyCastle. Bridge: fromASN1(ASN1Encodable) wraps a BouncyCastle object; ASN1Object.toASN1Primitive()
 * goes the other way.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;

public final class DerCoder {

	private DerCoder() {
	}

	/**
	 * The encoding of obj: DER, except for parts set to indefinite length (BER). Streamed content is read and
	 * encode listeners are called; a failure there is thrown as an IllegalStateException.
	 */
	public static byte[] encode(ASN1Object obj) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			obj.encode(out);
		} catch (IOException | CodingException e) {
			throw new IllegalStateException("cannot encode " + obj.getAsnType() + ": " + e.getMessage(), e);
		}
		return out.toByteArray();
	}

	/** Decodes one complete DER (or BER) encoded object. */
	public static ASN1Object decode(byte[] encoding) throws CodingException {
		try {
			return fromASN1(ASN1Primitive.fromByteArray(encoding));
		} catch (IOException | IllegalArgumentException e) {
			throw new CodingException("cannot decode ASN.1 object: " + e.getMessage());
		}
	}

	/** Reads the next element from the stream (a DerInputStream continues where it stands). */
	public static ASN1Object decode(InputStream in) throws CodingException, IOException {
		DerInputStream der = in instanceof DerInputStream ? (DerInputStream) in : new DerInputStream(in);
		return decode(der.readElement());
	}

	/** Bridge: wraps a BouncyCastle object in the stand-in types (re-encoding gives the same DER). */
	public static ASN1Object fromASN1(ASN1Encodable encodable) {
		ASN1Primitive primitive = encodable.toASN1Primitive();
		ASN1Object result;
		if (primitive instanceof ASN1Sequence) {
			result = new SEQUENCE();
			for (ASN1Encodable element : (ASN1Sequence) primitive) {
				result.components.add(fromASN1(element));
			}
		} else if (primitive instanceof ASN1TaggedObject
				&& ((ASN1TaggedObject) primitive).getTagClass() == BERTags.CONTEXT_SPECIFIC) {
			ASN1TaggedObject tagged = (ASN1TaggedObject) primitive;
			result = new CON_SPEC(tagged.getTagNo());
			if (tagged.isExplicit()) {
				result.components.add(fromASN1(tagged.getExplicitBaseObject()));
			} else {
				ASN1Encodable base = tagged.getBaseObject();
				Iterable<ASN1Encodable> elements = base instanceof ASN1Sequence ? (ASN1Sequence) base
						: base instanceof ASN1Set ? (ASN1Set) base : null;
				if (elements != null) {
					for (ASN1Encodable element : elements) {
						result.components.add(fromASN1(element));
					}
				}
			}
		} else if (primitive instanceof ASN1Integer) {
			result = new INTEGER(((ASN1Integer) primitive).getValue());
		} else if (primitive instanceof ASN1IA5String) {
			result = new IA5String(((ASN1IA5String) primitive).getString());
		} else if (primitive instanceof ASN1OctetString) {
			result = new OCTET_STRING(((ASN1OctetString) primitive).getOctets());
		} else if (primitive instanceof ASN1ObjectIdentifier) {
			result = new ObjectID(((ASN1ObjectIdentifier) primitive).getId());
		} else {
			result = new GenericASN1Object(primitive);
		}
		if (result.components == null || result.components.isEmpty() && result instanceof CON_SPEC) {
			// leaves keep the decoded object; sequences are rebuilt from their (possibly changed) components
			result.decoded = primitive;
		}
		return result;
	}

	/** Writes identifier and length octets; flags are the tag class and constructed bits, length -1 is indefinite. */
	static void writeHeader(OutputStream out, int flags, int tagNo, long length) throws IOException {
		if (tagNo < 31) {
			out.write(flags | tagNo);
		} else {
			out.write(flags | 0x1f);
			int shift = 0;
			while ((tagNo >>> (shift + 7)) != 0) {
				shift += 7;
			}
			for (; shift > 0; shift -= 7) {
				out.write(0x80 | ((tagNo >>> shift) & 0x7f));
			}
			out.write(tagNo & 0x7f);
		}
		if (length < 0) {
			out.write(0x80);
		} else if (length < 0x80) {
			out.write((int) length);
		} else {
			int size = 1;
			while ((length >>> (8 * size)) != 0) {
				size++;
			}
			out.write(0x80 | size);
			for (int i = size - 1; i >= 0; i--) {
				out.write((int) (length >>> (8 * i)));
			}
		}
	}
}
