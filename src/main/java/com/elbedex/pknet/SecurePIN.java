package com.elbedex.pknet;

import iaik.utils.Util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Session keys and PINs protected under them for the remote signing service: AES keys, CBC with
 * a zero IV and PKCS#5 padding, values Base64-encoded.
 */
public class SecurePIN {

	public static SecretKey generateSessionKey() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		return generator.generateKey();
	}

	/** The session key as sent to the service. */
	public static String getSessionKey(SecretKey sessionKey) {
		return new String(Util.Base64Encode(sessionKey.getEncoded()), StandardCharsets.US_ASCII);
	}

	/**
	 * The PIN encrypted under the session key; with a PUK the PIN and the PUK are encrypted
	 * together, separated by a newline. A null PIN gives "".
	 */
	public static String getSecurePIN(SecretKey sessionKey, String pin, String puk) throws Exception {
		if (pin == null)
			return "";
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(new byte[16]));
		String plain = puk == null ? pin : pin + "\n" + puk;
		return new String(Util.Base64Encode(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))), StandardCharsets.US_ASCII);
	}
}
