/*
 * Stand-in for IAIK-JCE iaik.asn1.EncodeListener: called back while a constructed object is encoded.
 */
package iaik.asn1;

public interface EncodeListener {

	/**
	 * Called once the component at the position given to ASN1Object.addEncodeListener has been written.
	 * Components the listener adds to obj are still encoded.
	 */
	void encodeCalled(ASN1Object obj, int id) throws CodingException;
}
