/*
 * Stand-in for IAIK-JCE iaik.x509.X509ExtensionException: a checked error about an X.509 extension.
 */
package iaik.x509;

public class X509ExtensionException extends Exception {

	private static final long serialVersionUID = 1L;

	public X509ExtensionException(String message) {
		super(message);
	}
}
