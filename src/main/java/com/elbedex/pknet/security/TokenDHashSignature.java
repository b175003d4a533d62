package com.elbedex.pknet.security;

import com.elbedex.keychain.KeyChainIdentity;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * DigestSignature class specialized for CMS with token signatures.
 */
public abstract class TokenDHashSignature extends Signature {

	/**
	 * Creates a TokenDHashSignature object with the specified digest AlgorithmID.
	 * 
	 * @param sigName
	 *            The name of the signature algorithm implemented by this object as a JCA standard algorithm.
	 * @param algId
	 *            The digest algorithm ID.
	 * @param useDigestInfo
	 *            if true, the signed value is not the plain digest bytes, but a (DER-encoded) DigestInfo that contains the digest algorithm ID and the
	 *            digest bytes.
	 */
	public TokenDHashSignature(String sigName, AlgorithmID algId, boolean useDigestInfo) {
		super(sigName);
		try {
			messageDigest = MessageDigest.getInstance(algId.getName());
		} catch (NoSuchAlgorithmException ex) {
			messageDigest = null;
		}
		algorithmId = algId;
		this.useDigestInfo = useDigestInfo;
	}

	/**
	 * This algorithm defines no parameter.
	 * 
	 * @param param
	 *            This parameter is not considered.
	 * @return -
	 * @exception InvalidParameterException
	 *                Always thrown
	 */
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException(strings[5]);
	}

	/**
	 * Initializes this TokenDHashSignature object with the given token identity.
	 * 
	 * @param privateKey
	 *            The token identity.
	 * @exception InvalidKeyException
	 *                If the specified key is null or not a KeyChainIdentity.
	 */
	protected void engineInitSign(java.security.PrivateKey privateKey) throws InvalidKeyException {
		state = SIGN;
		resetDigest();
		try {
			if (privateKey instanceof KeyChainIdentity) {
				keyChainIdentity = (KeyChainIdentity) privateKey;
			} else if (privateKey == null) {
				throw new InvalidKeyException(strings[9]);
			} else {
				throw new InvalidKeyException(strings[10] + privateKey.getClass().getName() + "");
			}
		} catch (InvalidKeyException ex) {
			throw ex;
		}
	}

	/**
	 * Initializes this TokenDHashSignature object with the given token identity. This method just calls <A
	 * href="#engineInitSign(java.security.PrivateKey)">engineInitSign(PrivateKey)</A>; the given Random is not used.
	 * 
	 * @param privateKey
	 *            The token identity.
	 * @param random
	 *            The secure Random. This object has no effect.
	 */
	protected void engineInitSign(java.security.PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
		engineInitSign(privateKey);
	}

	/**
	 * This method must not be used to initialize a TokenDHashSignature.
	 * 
	 * @param publicKey
	 *            This argument has no effect.
	 * @exception InvalidKeyException
	 *                Always thrown.
	 */
	protected void engineInitVerify(java.security.PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException(strings[8]);
	}

	/**
	 * This algorithm defines no parameter.
	 * 
	 * @param param
	 *            This argument has no effect.
	 * @param value
	 *            This argument has no effect.
	 * @exception InvalidParameterException
	 *                Always thrown
	 */
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException(strings[0]);
	}

	/**
	 * This algorithm defines no parameter.
	 * 
	 * @param params
	 *            This parameter is not considered.
	 * @exception InvalidAlgorithmParameterException
	 *                Always thrown
	 */
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException(strings[4]);
	}

	/**
	 * Finishes this signature operation and returns the signature.
	 * 
	 * @return The token signature bytes of the signed data.
	 * @exception SignatureException
	 *                If this TokenDHashSignature object is not initialized properly.
	 */
	protected byte[] engineSign() throws SignatureException {
		if (messageDigest == null) {
			throw new SignatureException(strings[2] + algorithmId.getName() + strings[3]);
		}
		byte[] hashValue = null;
		if (useDigestInfo) {
			DigestInfo digestInfo = new DigestInfo(algorithmId, messageDigest.digest());
			hashValue = digestInfo.toByteArray();
		} else {
			hashValue = messageDigest.digest();
		}
		return keyChainIdentity.Sign(hashValue, strings[7], getAlgorithm());
	}

	/**
	 * Finishes this signature operation and writes the signature into the given buffer.
	 * 
	 * @return The number of signature bytes written.
	 * @exception SignatureException
	 *                If this TokenDHashSignature object is not initialized properly or the buffer is too small.
	 */
	protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
		if (messageDigest == null) {
			throw new SignatureException(strings[2] + algorithmId.getName() + strings[3]);
		}
		byte[] hashValue = null;
		if (useDigestInfo) {
			DigestInfo digestInfo = new DigestInfo(algorithmId, messageDigest.digest());
			hashValue = digestInfo.toByteArray();
		} else {
			hashValue = messageDigest.digest();
		}
		byte[] sigValue = keyChainIdentity.Sign(hashValue, strings[7], getAlgorithm());
		if (sigValue.length > len) {
			throw new SignatureException(strings[6]);
		}

		for (int index = 0; index < sigValue.length; index++) {
			outbuf[offset + index] = sigValue[index];
		}
		return sigValue.length;
	}

	/**
	 * Updates the data to be signed using the specified byte.
	 * 
	 * @param b
	 *            The byte to use for the update.
	 */
	protected void engineUpdate(byte b) throws SignatureException {
		if (messageDigest == null) {
			throw new SignatureException(strings[2] + algorithmId.getName() + strings[3]);
		}
		messageDigest.update(b);
	}

	/**
	 * Updates the data to be signed using the specified byte array.
	 * 
	 * @param data
	 *            The array of bytes to use for the update.
	 * @param off
	 *            The starting offset within data.
	 * @param len
	 *            The number of bytes.
	 */
	protected void engineUpdate(byte[] data, int off, int len) throws SignatureException {
		if (messageDigest == null) {
			throw new SignatureException(strings[2] + algorithmId.getName() + strings[3]);
		}
		messageDigest.update(data, off, len);
	}

	/**
	 * Verification is not supported.
	 * 
	 * @param sigBytes
	 *            This argument has no effect.
	 * @exception SignatureException
	 *                Always thrown
	 */
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException(strings[1]);
	}

	protected void resetDigest() {
		if (messageDigest == null) {
		} else {
			messageDigest.reset();
		}
	}

	/**
	 * the algorithm's digest generator.
	 */
	protected MessageDigest messageDigest;
	/**
	 * the token key to use as signer.
	 */
	protected KeyChainIdentity keyChainIdentity;
	protected AlgorithmID algorithmId;
	protected boolean useDigestInfo;

	private final static String[] strings = new String[11];

	// Decodes the message strings (XOR with a five-value key by character position).
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			int j;
			for (int k = 0; k < chars.length; k++)
				chars[k] ^= (j = k % 5) == 0 ? 6 : j == 1 ? 10 : j == 2 ? 80 : j == 3 ? 118 : 82;
			strings[i] = new String(chars).intern();
		}
	}

}
