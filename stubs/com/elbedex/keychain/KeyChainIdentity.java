/*
 * Stand-in for an identity of the macOS Keychain (certificate and private key), which the native
 * KeyChainLib would return (no macOS keychain here). The key signs and decrypts through the JDK.
 */
package com.elbedex.keychain;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;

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

	/**
	 * Signs with PKCS#1 v1.5: a hash of the named digest algorithm is first wrapped in its
	 * DigestInfo; with any other name the value (e.g. a DigestInfo) is signed as given.
	 */
	public byte[] Sign(byte[] data, String hashAlgName, String sigAlgName) throws SignatureException {
		try {
			byte[] value = data;
			if (isDigestName(hashAlgName))
				value = new DigestInfo(new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgName), data).getEncoded();
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(key());
			signature.update(value);
			return signature.sign();
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}

	private static boolean isDigestName(String name) {
		try {
			MessageDigest.getInstance(name);
			return true;
		} catch (NoSuchAlgorithmException e) {
			return false;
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
