/*
 * Stand-in for IAIK-JCE iaik.utils.Base64Exception: checked error for input that is not Base64.
 */
package iaik.utils;

public class Base64Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64Exception(String message) {
		super(message);
	}
}
