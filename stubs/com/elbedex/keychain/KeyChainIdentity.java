/*
 * Stand-in for an identity of the macOS Keychain (certificate and private key), which the native
 * KeyChainLib would return (no macOS keychain here). The key signs and decrypts through the JDK.
 */
package com.elbedex.keychain;

import java.math.BigInteger;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

public class KeyChainIdentity implements RSAPrivateKey {
	private static final long serialVersionUID = 1L;
	// the attribute that holds the DER certificate
	private static final int CERTIFICATE_ATTRIBUTE = 256;

	private final String alias;
	private final byte[] certificate;
	private RSAPrivateKey key;

	public KeyChainIdentity(String alias, byte[] certificate, RSAPrivateKey key) {
		this.alias = alias;
		this.certificate = certificate;
		this.key = key;
	}

	public String getAlias() {
		return alias;
	}

	public byte[] getAttribute(int type) {
		return type == CERTIFICATE_ATTRIBUTE ? certificate : null;
	}

	public void Release() {
		key = null;
	}

	private RSAPrivateKey key() {
		if (key == null)
			throw new KeyChainException("KeyChainIdentity", 96, "identity released");
		return key;
	}

	/** Signs the prepared value (e.g. a DigestInfo) with PKCS#1 v1.5. */
	public byte[] Sign(byte[] data, String hashAlgName, String sigAlgName) throws SignatureException {
		try {
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(key());
			signature.update(data);
			return signature.sign();
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	/** Decrypts a PKCS#1 v1.5 block. */
	public byte[] Decrypt(byte[] data, int offset, int length) throws BadPaddingException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key());
			return cipher.doFinal(data, offset, length);
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			throw new KeyChainException("Decrypt", 6, e.getMessage());
		}
	}

	public BigInteger getModulus() {
		return key().getModulus();
	}

	public BigInteger getPrivateExponent() {
		return key().getPrivateExponent();
	}

	public String getAlgorithm() {
		return "RSA";
	}

	public String getFormat() {
		return null;
	}

	public byte[] getEncoded() {
		return null;
	}
}
