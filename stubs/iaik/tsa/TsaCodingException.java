/*
 * Stand-in for IAIK-TSP iaik.tsa.TsaCodingException: a checked error while encoding or decoding a
 * time-stamp protocol structure (RFC 3161).
 */
package iaik.tsa;

public class TsaCodingException extends Exception {

	private static final long serialVersionUID = 1L;

	public TsaCodingException(String message) {
		super(message);
	}
}
