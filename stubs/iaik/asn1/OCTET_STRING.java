/*
 * Stand-in for IAIK-JCE iaik.asn1.OCTET_STRING: an ASN.1 OCTET STRING, backed by BouncyCastle
 * (DEROctetString). Content given as an InputStream is written in blocks (constructed, indefinite length)
 * while it is read.
 */
package iaik.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.io.Streams;

public class OCTET_STRING extends ASN1Object {

	private byte[] value;
	private InputStream stream;
	private int blockSize = 1000;

	public OCTET_STRING(byte[] value) {
		this.value = value;
	}

	/** Content read from the stream when encoded, written in blocks of blockSize bytes. */
	public OCTET_STRING(InputStream stream, int blockSize) {
		this.stream = stream;
		this.blockSize = blockSize > 0 ? blockSize : this.blockSize;
		this.indefiniteLength = true;
	}

	@Override
	public ASN getAsnType() {
		return ASN.OCTET_STRING;
	}

	/** The whole content; a streamed one is read to its end. */
	public byte[] getWholeValue() throws IOException {
		if (value == null) {
			value = Streams.readAll(stream);
			stream = null;
		}
		return value;
	}

	@Override
	protected ASN1Primitive build() {
		try {
			byte[] content = getWholeValue();
			return indefiniteLength ? new BEROctetString(content, blockSize) : new DEROctetString(content);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the OCTET STRING content: " + e.getMessage(), e);
		}
	}

	@Override
	void encode(OutputStream out) throws IOException, CodingException {
		if (decoded != null || !indefiniteLength) {
			if (value == null) {
				getWholeValue();
			}
			super.encode(out);
			return;
		}
		InputStream in = value != null ? new ByteArrayInputStream(value) : stream;
		DerCoder.writeHeader(out, BERTags.CONSTRUCTED, BERTags.OCTET_STRING, -1);
		byte[] block = new byte[blockSize];
		int count;
		while ((count = Streams.readFully(in, block)) > 0) {
			DerCoder.writeHeader(out, 0, BERTags.OCTET_STRING, count);
			out.write(block, 0, count);
		}
		out.write(0);
		out.write(0);
		stream = null;
	}
}
