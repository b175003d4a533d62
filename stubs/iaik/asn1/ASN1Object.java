/*
 * Stand-in for IAIK-JCE iaik.asn1.ASN1Object: the abstract base of the ASN.1 types, backed by BouncyCastle.
 * Bridge: toASN1Primitive() gives the BouncyCastle object; DerCoder builds stand-ins from BouncyCastle objects.
 */
package iaik.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

public abstract class ASN1Object {

	/** The components of a constructed object, null for primitive types. */
	List<ASN1Object> components;
	/** The BouncyCastle object a leaf (or a primitive [n]) was decoded from; sequences are always rebuilt. */
	ASN1Primitive decoded;
	boolean indefiniteLength;
	/** Registered encode listeners: {listener, id, pos}. */
	private List<Object[]> listeners;

	public abstract ASN getAsnType();

	public boolean isA(ASN type) {
		return getAsnType().equals(type);
	}

	public int countComponents() throws CodingException {
		if (components == null) {
			throw new CodingException(getAsnType() + " has no components");
		}
		return components.size();
	}

	public ASN1Object getComponentAt(int index) throws CodingException {
		if (components == null) {
			throw new CodingException(getAsnType() + " has no components");
		}
		if (index < 0 || index >= components.size()) {
			throw new CodingException("no component " + index + " in " + getAsnType());
		}
		return components.get(index);
	}

	/** Appends a component; only constructed types have components. */
	public void addComponent(ASN1Object component) {
		if (components == null) {
			throw new UnsupportedOperationException(getAsnType() + " cannot hold components");
		}
		components.add(component);
		decoded = null;
	}

	/**
	 * Registers a listener that DerCoder.encode / DerCoder.encodeTo calls with (this, id) right after the
	 * component at index pos has been written.
	 */
	public void addEncodeListener(EncodeListener listener, int id, int pos) {
		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		listeners.add(new Object[] { listener, id, pos });
	}

	public void setIndefiniteLength(boolean indefiniteLength) {
		this.indefiniteLength = indefiniteLength;
		decoded = null;
	}

	/**
	 * Bridge: this object as a BouncyCastle primitive. It does not call encode listeners; a streamed
	 * OCTET_STRING is read to its end. Use DerCoder.encode / encodeTo for the streaming form.
	 */
	public ASN1Primitive toASN1Primitive() {
		return decoded != null ? decoded : build();
	}

	/** Builds the BouncyCastle primitive from this object's own state. */
	protected abstract ASN1Primitive build();

	/** Writes the encoding of this object; DER unless indefinite length was asked for. */
	void encode(OutputStream out) throws IOException, CodingException {
		ASN1Primitive primitive = toASN1Primitive();
		out.write(primitive.getEncoded(indefiniteLength ? ASN1Encoding.BER : ASN1Encoding.DER));
	}

	/** Writes the components one after the other, calling the listeners registered for each position. */
	void encodeComponents(OutputStream out) throws IOException, CodingException {
		for (int i = 0; i < components.size(); i++) {
			components.get(i).encode(out);
			if (listeners != null) {
				for (Object[] entry : new ArrayList<>(listeners)) {
					if ((Integer) entry[2] == i) {
						listeners.remove(entry);
						((EncodeListener) entry[0]).encodeCalled(this, (Integer) entry[1]);
					}
				}
			}
		}
	}
}
