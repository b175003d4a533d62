/*
 * Stand-in for IAIK-JCE iaik.x509.X509ExtensionInitException: an X.509 extension value could not be parsed.
 */
package iaik.x509;

public class X509ExtensionInitException extends X509ExtensionException {

	private static final long serialVersionUID = 1L;

	public X509ExtensionInitException(String message) {
		super(message);
	}
}
