package it.selrarex.util;

/**
*  Conversions between byte arrays and their hexadecimal text
*/
public class HexString {

	/**
	*  Parses hexadecimal text into bytes; spaces and colons between the digits are skipped
	*
	*  @param hex hexadecimal text, e.g. <code>3B:8F:80</code> or <code>3B8F80</code>
	*  @return the bytes written in the text
	*  @throws NumberFormatException when the text holds another character or an odd number of digits
	*/
	public static byte[] parseHexString(String hex) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < hex.length(); i++) {
			char c = hex.charAt(i);
			if (c == ' ' || c == ':')
				continue;
			if (Character.digit(c, 16) < 0)
				throw new NumberFormatException("not a hexadecimal digit: " + c);
			digits.append(c);
		}
		if (digits.length() % 2 != 0)
			throw new NumberFormatException("odd number of hexadecimal digits: " + hex);
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	*  Writes bytes as upper-case hexadecimal text, two digits a byte
	*
	*  @param bytes the bytes
	*  @return the hexadecimal text
	*/
	public static String hexify(byte[] bytes) {
		StringBuilder text = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			text.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
			    .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		return text.toString();
	}
}
