/*
 * Stand-in for IAIK-JCE iaik.security.cipher.TripleDES: a DESede CipherSpi that delegates to the JDK's
 * "DESede/<mode>/<padding>" cipher (default ECB/PKCS5Padding, as the JDK's "DESede").
 */
package iaik.security.cipher;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every operation goes to a JDK "DESede/mode/padding" cipher that each engineInit builds anew,
 * after rewrapping the key's bytes as a DESede key. engineSetMode and engineSetPadding only check
 * that the JDK offers that mode or padding before storing it, so they change nothing until the
 * next init. A mode and padding that pass separately but not together fail there as
 * InvalidKeyException, and update or doFinal before any init throws IllegalStateException.
 */
public class TripleDES extends CipherSpi {

	private String mode = "ECB";
	private String padding = "PKCS5Padding";
	private Cipher cipher;

	public TripleDES() {
	}

	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		try {
			Cipher.getInstance("DESede/" + mode + "/NoPadding");
		} catch (NoSuchPaddingException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
		this.mode = mode;
	}

	@Override
	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		try {
			Cipher.getInstance("DESede/ECB/" + padding);
		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchPaddingException(e.getMessage());
		}
		this.padding = padding;
	}

	/** The JDK cipher for the current mode and padding. */
	private Cipher newCipher() throws InvalidKeyException {
		try {
			return Cipher.getInstance("DESede/" + mode + "/" + padding);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new InvalidKeyException("DESede/" + mode + "/" + padding + " not available: " + e.getMessage());
		}
	}

	/** The key bytes as a DESede key, whatever algorithm name the key carries. */
	private static Key desedeKey(Key key) throws InvalidKeyException {
		if (key == null || key.getEncoded() == null) {
			throw new InvalidKeyException("no key bytes");
		}
		return new SecretKeySpec(key.getEncoded(), "DESede");
	}

	@Override
	public void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		Cipher c = newCipher();
		c.init(opmode, desedeKey(key), random);
		cipher = c;
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher c = newCipher();
		c.init(opmode, desedeKey(key), params, random);
		cipher = c;
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher c = newCipher();
		c.init(opmode, desedeKey(key), params, random);
		cipher = c;
	}

	@Override
	public AlgorithmParameters engineGetParameters() {
		return cipher == null ? null : cipher.getParameters();
	}

	@Override
	public byte[] engineGetIV() {
		return cipher == null ? null : cipher.getIV();
	}

	@Override
	public int engineGetBlockSize() {
		return 8;
	}

	@Override
	public int engineGetOutputSize(int inputLen) {
		return cipher == null ? inputLen + 8 : cipher.getOutputSize(inputLen);
	}

	@Override
	public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return initialized().update(input, inputOffset, inputLen);
	}

	@Override
	public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		return initialized().update(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return initialized().doFinal(input, inputOffset, inputLen);
	}

	@Override
	public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return initialized().doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	private Cipher initialized() {
		if (cipher == null) {
			throw new IllegalStateException("TripleDES not initialized");
		}
		return cipher;
	}
}
