/*
 * Stand-in for IAIK-JCE iaik.asn1.DerInputStream: reads DER/BER elements one at a time from a stream,
 * without loading the whole input (sequences are entered as sub-streams, OCTET STRINGs can be streamed).
 * Single elements are parsed with BouncyCastle.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class DerInputStream extends InputStream {

	/** The underlying bytes, shared by a stream and its sub-streams, with the count of bytes read. */
	private static final class Source {
		final PushbackInputStream in;
		long pos;

		Source(InputStream in) {
			this.in = new PushbackInputStream(in, 16);
		}

		int read() throws IOException {
			int b = in.read();
			if (b >= 0) {
				pos++;
			}
			return b;
		}

		int readByte() throws IOException {
			int b = read();
			if (b < 0) {
				throw new EOFException("unexpected end of ASN.1 data");
			}
			return b;
		}

		int read(byte[] buf, int off, int len) throws IOException {
			int n = in.read(buf, off, len);
			if (n > 0) {
				pos += n;
			}
			return n;
		}

		void unread(byte[] buf, int len) throws IOException {
			in.unread(buf, 0, len);
			pos -= len;
		}

		/** Up to two next bytes without consuming them; fewer at the end of the data. */
		byte[] peek2() throws IOException {
			byte[] buf = new byte[2];
			int n = 0;
			while (n < 2) {
				int b = read();
				if (b < 0) {
					break;
				}
				buf[n++] = (byte) b;
			}
			unread(buf, n);
			byte[] result = new byte[n];
			System.arraycopy(buf, 0, result, 0, n);
			return result;
		}

		/** Consumes an end-of-contents marker (00 00) if it comes next. */
		boolean readEndOfContents() throws IOException {
			byte[] next = peek2();
			if (next.length == 2 && next[0] == 0 && next[1] == 0) {
				read();
				read();
				return true;
			}
			return false;
		}
	}

	private final Source src;
	/** Position where this stream's content ends; -1 when it is unbounded or ends with 00 00. */
	private final long end;
	private final boolean indefinite;
	private final boolean top;
	/** A sub-stream or OCTET STRING stream handed out and not yet finished. */
	private Object open;
	/** Identifier octet and length of the last header read (length -1: indefinite). */
	private int identifier;
	private long length;

	public DerInputStream(InputStream in) {
		this(new Source(in), -1, false, true);
	}

	private DerInputStream(Source src, long end, boolean indefinite, boolean top) {
		this.src = src;
		this.end = end;
		this.indefinite = indefinite;
		this.top = top;
	}

	/** Enters the next element, which must be a SEQUENCE; the returned stream reads its content. */
	public DerInputStream readSequence() throws IOException {
		finishOpen();
		int tag = readHeader();
		if (tag != 16 || (identifier & 0xe0) != 0x20) {
			throw new IOException("SEQUENCE expected, found tag " + tag);
		}
		DerInputStream sub = new DerInputStream(src, length < 0 ? -1 : src.pos + length, length < 0, false);
		open = sub;
		return sub;
	}

	public BigInteger readInteger() throws IOException {
		ASN1Primitive primitive = ASN1Primitive.fromByteArray(readElement());
		if (!(primitive instanceof ASN1Integer)) {
			throw new IOException("INTEGER expected");
		}
		return ((ASN1Integer) primitive).getValue();
	}

	/** Reads the next element, which must be a BOOLEAN. */
	public boolean readBoolean() throws IOException {
		ASN1Primitive primitive = ASN1Primitive.fromByteArray(readElement());
		if (!(primitive instanceof ASN1Boolean)) {
			throw new IOException("BOOLEAN expected");
		}
		return ((ASN1Boolean) primitive).isTrue();
	}

	/** Reads the next element, which must be a string type (IA5String, UTF8String, PrintableString, ...). */
	public String readString() throws IOException {
		ASN1Primitive primitive = ASN1Primitive.fromByteArray(readElement());
		if (!(primitive instanceof ASN1String)) {
			throw new IOException("string expected");
		}
		return ((ASN1String) primitive).getString();
	}

	/**
	 * Returns a stream over the content of the next element, an OCTET STRING (primitive or constructed, of
	 * definite or indefinite length). Once it is drained (or at the next read from this stream) reading
	 * continues after the OCTET STRING. The flag is accepted; both encodings are always streamed.
	 */
	public InputStream readOctetString(boolean stream) throws IOException {
		finishOpen();
		OctetStream octets = new OctetStream();
		open = octets;
		return octets;
	}

	/**
	 * The tag number of the next element without reading it (e.g. 16 SEQUENCE, 4 OCTET STRING, 22 IA5String,
	 * 0 for [0]), or -1 at the end of this stream's content.
	 */
	public int nextTag() throws IOException {
		finishOpen();
		if (atEnd()) {
			return -1;
		}
		ByteArrayOutputStream ident = new ByteArrayOutputStream();
		int b = src.readByte();
		ident.write(b);
		int tag = b & 0x1f;
		if (tag == 0x1f) {
			tag = 0;
			do {
				b = src.readByte();
				ident.write(b);
				tag = (tag << 7) | (b & 0x7f);
			} while ((b & 0x80) != 0);
		}
		src.unread(ident.toByteArray(), ident.size());
		return tag;
	}

	/** Raw content bytes of this stream. */
	@Override
	public int read() throws IOException {
		finishOpen();
		if (end >= 0 && src.pos >= end) {
			return -1;
		}
		return src.read();
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		finishOpen();
		if (len == 0) {
			return 0;
		}
		if (end >= 0) {
			if (src.pos >= end) {
				return -1;
			}
			len = (int) Math.min(len, end - src.pos);
		}
		return src.read(buf, off, len);
	}

	@Override
	public void close() throws IOException {
		if (top) {
			src.in.close();
		}
	}

	/** The complete encoding (identifier, length, content) of the next element. */
	byte[] readElement() throws IOException {
		finishOpen();
		if (atEnd()) {
			throw new EOFException("no more ASN.1 elements");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyElement(out);
		return out.toByteArray();
	}

	private boolean atEnd() throws IOException {
		if (end >= 0) {
			return src.pos >= end;
		}
		byte[] next = src.peek2();
		return next.length == 0 || (indefinite && next.length == 2 && next[0] == 0 && next[1] == 0);
	}

	/** Reads identifier and length octets; returns the tag number. */
	private int readHeader() throws IOException {
		return readHeader(null);
	}

	private int readHeader(OutputStream copy) throws IOException {
		int b = src.readByte();
		write(copy, b);
		identifier = b;
		int tag = b & 0x1f;
		if (tag == 0x1f) {
			tag = 0;
			do {
				b = src.readByte();
				write(copy, b);
				tag = (tag << 7) | (b & 0x7f);
			} while ((b & 0x80) != 0);
		}
		int l = src.readByte();
		write(copy, l);
		if (l == 0x80) {
			if ((identifier & 0x20) == 0) {
				throw new IOException("indefinite length for a primitive element");
			}
			length = -1;
		} else if (l < 0x80) {
			length = l;
		} else {
			int size = l & 0x7f;
			if (size > 7) {
				throw new IOException("length too long");
			}
			length = 0;
			for (int i = 0; i < size; i++) {
				int c = src.readByte();
				write(copy, c);
				length = (length << 8) | c;
			}
		}
		return tag;
	}

	private static void write(OutputStream out, int b) throws IOException {
		if (out != null) {
			out.write(b);
		}
	}

	/** Copies (or, with out null, skips) the next element including nested indefinite-length content. */
	private void copyElement(OutputStream out) throws IOException {
		readHeader(out);
		if (length < 0) {
			while (!src.readEndOfContents()) {
				copyElement(out);
			}
			write(out, 0);
			write(out, 0);
		} else {
			copyBytes(length, out);
		}
	}

	private void copyBytes(long count, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		while (count > 0) {
			int n = src.read(buf, 0, (int) Math.min(buf.length, count));
			if (n < 0) {
				throw new EOFException("unexpected end of ASN.1 data");
			}
			if (out != null) {
				out.write(buf, 0, n);
			}
			count -= n;
		}
	}

	/** Skips what is left of a sub-stream or OCTET STRING stream handed out before. */
	private void finishOpen() throws IOException {
		if (open instanceof DerInputStream) {
			((DerInputStream) open).finish();
		} else if (open instanceof OctetStream) {
			((OctetStream) open).finish();
		}
		open = null;
	}

	private void finish() throws IOException {
		finishOpen();
		if (end >= 0) {
			copyBytes(end - src.pos, null);
		} else if (indefinite) {
			while (!src.readEndOfContents()) {
				copyElement(null);
			}
		}
	}

	/** The content of an OCTET STRING, segment by segment. */
	private final class OctetStream extends InputStream {
		/** End positions of the constructed levels entered, -1 for indefinite length. */
		private final Deque<Long> levels = new ArrayDeque<>();
		private long segmentLeft;
		private boolean done;

		OctetStream() throws IOException {
			if (readHeader() != 4) {
				throw new IOException("OCTET STRING expected");
			}
			enter();
		}

		private void enter() throws IOException {
			if ((identifier & 0x20) == 0) {
				segmentLeft = length;
			} else {
				levels.push(length < 0 ? -1 : src.pos + length);
			}
		}

		private boolean nextSegment() throws IOException {
			while (segmentLeft == 0) {
				if (levels.isEmpty()) {
					done = true;
					return false;
				}
				long levelEnd = levels.peek();
				if (levelEnd >= 0 ? src.pos >= levelEnd : src.readEndOfContents()) {
					levels.pop();
					continue;
				}
				if (readHeader() != 4) {
					throw new IOException("OCTET STRING segment expected");
				}
				enter();
			}
			return true;
		}

		@Override
		public int read() throws IOException {
			if (done || !nextSegment()) {
				return -1;
			}
			segmentLeft--;
			return src.readByte();
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			if (done || !nextSegment()) {
				return -1;
			}
			int n = src.read(buf, off, (int) Math.min(len, segmentLeft));
			if (n < 0) {
				throw new EOFException("unexpected end of OCTET STRING");
			}
			segmentLeft -= n;
			return n;
		}

		void finish() throws IOException {
			byte[] buf = new byte[4096];
			while (read(buf, 0, buf.length) >= 0) {
				// skip
			}
		}
	}
}
