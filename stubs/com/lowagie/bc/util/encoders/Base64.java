/*
 * Stand-in for com.lowagie.bc.util.encoders.Base64, the Base64 encoder bundled with an old iText
 * that no registry serves. Only the member the project calls, over java.util.Base64.
 */
package com.lowagie.bc.util.encoders;

public class Base64 {

	/** Encodes the bytes as Base64 text (ASCII bytes, no line breaks). */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
