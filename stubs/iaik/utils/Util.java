/*
 * Stand-in for IAIK-JCE iaik.utils.Util: Base64 (java.util.Base64) and hex dump helpers.
 */
package iaik.utils;

public final class Util {

	private Util() {
	}

	/** Base64 text as ASCII bytes, no line breaks. */
	public static byte[] Base64Encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/** Decodes Base64 text; line breaks and other white space are skipped. */
	public static byte[] Base64Decode(byte[] data) throws Base64Exception {
		StringBuilder text = new StringBuilder(data.length);
		for (byte b : data) {
			if (!Character.isWhitespace((char) (b & 0xff))) {
				text.append((char) (b & 0xff));
			}
		}
		try {
			return java.util.Base64.getDecoder().decode(text.toString());
		} catch (IllegalArgumentException e) {
			throw new Base64Exception(e.getMessage());
		}
	}

	/** Hex dump: two upper-case hex digits per byte, separated by sep, e.g. toString(b, ":") gives "0A:FF". */
	public static String toString(byte[] data, String sep) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				text.append(sep);
			}
			text.append(String.format("%02X", data[i] & 0xff));
		}
		return text.toString();
	}
}
