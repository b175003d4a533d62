/*
 * Collects the bytes passed to update calls in an in-memory buffer. On sign, it hands the whole
 * buffer to a KeyChainIdentity, together with the name of the AlgorithmID and the signature
 * algorithm name, and the identity produces the signature. initSign must come first, because it
 * stores the identity that both sign methods use and clears any buffered bytes. Verification, and
 * setting or getting parameters, always throw. Both sign methods clear the buffer after a
 * successful signature, so the next run starts empty.
 */
package com.elbedex.pknet.security;

import com.elbedex.keychain.KeyChainIdentity;
import com.elbedex.pknet.PKNet;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signs generic data through a KeyChainIdentity. It acts as a proxy toward
 * the KeyChainIdentity; verification is not supported.
 */
public class TokenDSignature extends Signature
{
	/**
	 * Set by engineInitSign; both sign methods call Sign on it, so signing needs a prior initSign.
	 */
	protected KeyChainIdentity keyChain = null;
	protected AlgorithmID algorithmId = null;
	protected ByteArrayOutputStream buffer = null;
	protected boolean pending = false;
	
	/**
	 * Constructs a new TokenDSignature object with the given algorithm and algorithmId
	 * 
	 * @param algorithm	The signature algorithm name.
	 * @param algorithmId The AlgorithmID of the signatures that shall be created
	 *                    by this object.
	 */
	public TokenDSignature(String algorithm, AlgorithmID algorithmId)
	{
		super(algorithm);
		this.algorithmId = algorithmId;
		// 512 is only the starting capacity; ByteArrayOutputStream grows as update calls add
		// bytes.
		this.buffer = new ByteArrayOutputStream(512);
	}


	@Override
	protected Object engineGetParameter(String parameter)
		throws InvalidParameterException
	{
		throw new InvalidParameterException(stringTable[9]);
	}


	@Override
	protected void engineInitSign(PrivateKey privateKey)
		throws InvalidKeyException
	{
		// The state is set to SIGN before the key checks, so it is set even when the key is
		// rejected with an exception.
		state = SIGN;
		if (privateKey != null)
		{
			if (privateKey instanceof KeyChainIdentity)
			{
				keyChain = (KeyChainIdentity)privateKey;
				// Discards bytes left from an earlier, unfinished run so they don't enter this
				// signature.
				buffer.reset();
				return;
			}
			// Only a KeyChainIdentity is accepted, since all signing is delegated to it; the
			// message carries the rejected key's class name.
			throw new InvalidKeyException(stringTable[2] + privateKey.getClass().getName()
										  + "");
		}
		else
		{
			throw new InvalidKeyException(stringTable[3]);
		}
	}


	@Override
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random)
		throws InvalidKeyException
	{
		// The SecureRandom is ignored and plays no part in signing.
		engineInitSign(privateKey);
	}


	@Override
	protected void engineInitVerify(PublicKey publicKey)
		throws InvalidKeyException
	{
		throw new InvalidKeyException(stringTable[0]);
	}


	@Override
	protected void engineSetParameter(String parameter, Object value)
		throws InvalidParameterException
	{
		throw new InvalidParameterException(stringTable[1]);
	}


	@Override
	protected void engineSetParameter(AlgorithmParameterSpec parameter)
		throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException(stringTable[4]);
	}


	@Override
	protected byte[] engineSign() throws SignatureException
	{
		PKNet.trace(stringTable[7]);
		// An empty buffer is rejected rather than signed, so at least one byte must be passed to
		// update first.
		if(buffer.size() == 0)
			throw new SignatureException(stringTable[5]);

		byte[] sig = keyChain.Sign(buffer.toByteArray(), algorithmId.getName(), this.getAlgorithm());
		// The reset comes only after Sign returns, so a failing Sign leaves the buffered data in
		// place.
		buffer.reset();

		PKNet.trace(stringTable[6]);
		return sig;
	}


	@Override
	protected int engineSign(byte[] sbuffer, int offset, int len)
		throws SignatureException
	{
		if(buffer.size() == 0)
			throw new SignatureException(stringTable[5]);

		byte[] sig = keyChain.Sign(buffer.toByteArray(), algorithmId.getName(), this.getAlgorithm());
		int siglen = sig.length;
		// For example, a 64-byte signature with len 60 throws before anything is copied, leaving
		// sbuffer untouched and the buffer still full.
		if(siglen > len)
			throw new SignatureException(stringTable[8]);

		for(int i = 0; i < siglen; i++)
		{
			sbuffer[offset + i] = sig[i];
		}
		buffer.reset();
		return sig.length;
	}


	@Override
	protected void engineUpdate(byte _byte) throws SignatureException
	{
		// Bytes are only stored here; nothing is hashed or signed until a sign method runs.
		buffer.write(_byte);
	}


	@Override
	protected void engineUpdate(byte[] data, int offset, int len)
		throws SignatureException
	{
		buffer.write(data, offset, len);
	}


	@Override
	protected boolean engineVerify(byte[] signature)
		throws SignatureException
	{
		throw new SignatureException(stringTable[0]);
	}
	

	/**
	 * Exception and trace messages, built once when the class loads.
	 */
	private static final String[] stringTable;
	static {
		String[] strings = new String[10];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");
		strings[9] = decode("");
		stringTable = strings;
	}

	/**
	 * XOR-decodes an embedded string with a five-byte repeating mask.
	 */
	private static String decode(String value)
	{
		// Characters at indexes 0 and 5 share one mask value, indexes 1 and 6 the next, and so on.
		char[] data = value.toCharArray();
		for(int i = 0, len = data.length; i < len; i++) {
			data[i] ^= (((i % 5) == 0) ? 56 :
			(((i % 5) == 1) ? 48 :
			(((i % 5) == 2) ? 13 :
			(((i % 5) == 3) ? 34 : 32))));
		}
		return new String(data).intern();
	}
}
