/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.UnknownResponseException: an OCSP response carries a response type
 * that is not supported (only id-pkix-ocsp-basic is).
 */
package iaik.x509.ocsp;

public class UnknownResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownResponseException(String message) {
		super(message);
	}
}
