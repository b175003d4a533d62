/*
 * Implements a sign-only Signature engine. Data fed through update goes into a MessageDigest for
 * the chosen hash algorithm. Signing wraps the finished hash in a DigestInfo and passes its
 * encoding, with a CSCRSAPrivKey, to CSCSignature.signHash. initSign must come first: it resets
 * the digest, stores the key and authorizes it. Verification and parameters are always rejected.
 */
package com.elbedex.pknet.security;

import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This Class implement the Signature operation on an hash.
 */
public class CSCHashSignature extends Signature {

	/**
	 * The private key
	 */
	protected CSCRSAPrivKey privateKey;

	protected String keyName; 
	
	/**
	 * The hash algorithm
	 */
	protected AlgorithmID hashAlgorithm; 

	/**
	 * Null when no MessageDigest exists for the algorithm name; every update and sign call checks
	 * this first.
	 */
	protected MessageDigest digest; 
	
	/**
	 * Message texts are picked by index in the throws below, so their order must stay fixed.
	 */
	private static final String[] errorMessages;

	static {
		errorMessages = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("") };
	}

	/**
	 * XORs each character with one of five keys cycling by position, then interns the result.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 43;
				break;
			case 1:
				key = 94;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 102;
				break;
			default:
				key = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * A missing digest algorithm does not fail construction; the error is deferred to the first
	 * update or sign call.
	 */
	public CSCHashSignature(String signatureAlgorithm, String keyName, AlgorithmID cscHashingAlgorithm) {
		super(signatureAlgorithm);

		try {
			this.digest = MessageDigest.getInstance(cscHashingAlgorithm.getName());
		} catch (NoSuchAlgorithmException e) {
			this.digest = null;
		}

		this.keyName = keyName;
		this.hashAlgorithm = cscHashingAlgorithm;
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		throw new InvalidKeyException(errorMessages[3]);
	}

	/**
	 * Resetting the digest discards data left from an earlier, unfinished signing run.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		state = SIGN;

		if (digest != null) {
			digest.reset();
		}

		// A null key and a key of another type give different messages.
		if ((privateKey instanceof CSCRSAPrivKey)) {
			this.privateKey = ((CSCRSAPrivKey) privateKey);
		} else if (privateKey == null) {
			throw new InvalidKeyException(errorMessages[4]);
		} else {
			throw new InvalidKeyException(errorMessages[5] + privateKey.getClass().getName() + "");
		}

		CSCSignature.authorizeKey(this.privateKey);
	}

	protected void engineUpdate(byte input) throws SignatureException {
		if (digest == null) {
			throw new SignatureException(errorMessages[1] + hashAlgorithm.getName() + errorMessages[0]);
		}
		this.digest.update(input);
	}

	protected void engineUpdate(byte[] buffer, int offset, int length) throws SignatureException {
		if (digest == null) {
			throw new SignatureException(errorMessages[1] + hashAlgorithm.getName() + errorMessages[0]);
		}
		this.digest.update(buffer, offset, length);
	}

	/**
	 * digest() both finishes and resets the digest. The signer therefore gets the encoded
	 * algorithm identifier plus hash, not the bare hash.
	 */
	protected byte[] engineSign() throws SignatureException {
		if (digest == null) {
			throw new SignatureException(errorMessages[1] + hashAlgorithm.getName() + errorMessages[0]);
		}
		DigestInfo di = new DigestInfo(hashAlgorithm, digest.digest());
		byte[] digestInfo = di.toByteArray();
		return CSCSignature.signHash(privateKey, digestInfo);
	}

	/**
	 * The signature is computed, and the digest reset, before its size is checked. With a 256-byte
	 * signature and length 128, the data is still consumed but an exception is thrown.
	 */
	protected int engineSign(byte[] outdata, int offset, int length) throws SignatureException {
		if (digest == null) {
			throw new SignatureException(errorMessages[1] + hashAlgorithm.getName() + errorMessages[0]);
		}

		DigestInfo di = new DigestInfo(hashAlgorithm, digest.digest());
		byte[] digestInfo = di.toByteArray();
		byte[] signature = CSCSignature.signHash(privateKey, digestInfo);

		// Only the given length is checked, not the room left in outdata after offset.
		if (signature.length > length){
			throw new SignatureException(errorMessages[6]);
		}

		System.arraycopy(signature, 0, outdata, offset, signature.length);
		return signature.length;
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		throw new SignatureException(errorMessages[3]);
	}

	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException(errorMessages[2]);
	}

	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException(errorMessages[2]);
	}

}
