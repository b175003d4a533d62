/*
 * Supplies SHA-512 as the hash algorithm to a TokenDHashSignature subclass and builds its name
 * string once, at class load, with a private character transform.
 */
package com.elbedex.pknet.security.rsa;

import com.elbedex.pknet.security.TokenDHashSignature;

import iaik.asn1.structures.AlgorithmID;

public class TokenDSHA512withRSA extends TokenDHashSignature
{
    private static final String algorithmName = decode("");

	public TokenDSHA512withRSA()
	{
		super(algorithmName, AlgorithmID.sha512, true);
	}

	// Restores an XOR-obfuscated string using a five-value repeating key.
	private static String decode(String encoded)
	{
		char[] buffer = encoded.toCharArray();
		for (int counter = 0; counter < buffer.length; counter++)
		{
			// Each character is XORed with one of five values picked by its index mod 5, so index
			// 6 gives 6 % 5 = 1 and uses 93.
			switch(counter % 5)
			{
				case 0: buffer[counter] ^= 94; break;
				case 1: buffer[counter] ^= 93; break;
				case 2: buffer[counter] ^= 54; break;
				case 3: buffer[counter] ^= 93; break;
				default: buffer[counter] ^= 56; break;
			}
		}
		return new String(buffer).intern();
	}

}
