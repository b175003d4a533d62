/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.OCSPException: a checked error while building, signing or reading
 * an OCSP message.
 */
package iaik.x509.ocsp;

public class OCSPException extends Exception {

	private static final long serialVersionUID = 1L;

	public OCSPException(String message) {
		super(message);
	}
}
