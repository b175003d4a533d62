/*
 * Stand-in for IAIK-JCE iaik.asn1.CodingException: a checked ASN.1 encoding/decoding error.
 */
package iaik.asn1;

public class CodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CodingException(String message) {
		super(message);
	}
}
