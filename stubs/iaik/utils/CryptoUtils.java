/*
 * Stand-in for IAIK-JCE iaik.utils.CryptoUtils: byte array comparison, over BouncyCastle Arrays.
 */
package iaik.utils;

import org.bouncycastle.util.Arrays;

public final class CryptoUtils {

	private CryptoUtils() {
	}

	/** True if both arrays hold the same bytes (constant time for equal lengths). */
	public static boolean equalsBlock(byte[] a, byte[] b) {
		return Arrays.constantTimeAreEqual(a, b);
	}
}
