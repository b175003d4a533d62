/*
 * Stand-in for IAIK-JCE iaik.security.rsa.RSAPublicKey: an RSA public key (modulus and exponent), encoded
 * and decoded through the JDK's RSA KeyFactory.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Keeps the modulus and exponent as given; the byte constructor and getEncoded both go through the
 * JDK RSA KeyFactory. equals accepts any RSAPublicKey with the same modulus and exponent, while
 * hashCode uses the modulus alone.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

	private static final long serialVersionUID = 1L;

	private final BigInteger modulus;
	private final BigInteger publicExponent;

	public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	/** From an X.509 SubjectPublicKeyInfo encoding. */
	public RSAPublicKey(byte[] encoded) throws InvalidKeySpecException {
		java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) rsa()
				.generatePublic(new X509EncodedKeySpec(encoded));
		this.modulus = key.getModulus();
		this.publicExponent = key.getPublicExponent();
	}

	private static KeyFactory rsa() {
		try {
			return KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	@Override
	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	/** The X.509 SubjectPublicKeyInfo encoding. */
	@Override
	public byte[] getEncoded() {
		try {
			return rsa().generatePublic(new RSAPublicKeySpec(modulus, publicExponent)).getEncoded();
		} catch (InvalidKeySpecException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof java.security.interfaces.RSAPublicKey
				&& modulus.equals(((java.security.interfaces.RSAPublicKey) obj).getModulus())
				&& publicExponent.equals(((java.security.interfaces.RSAPublicKey) obj).getPublicExponent());
	}

	@Override
	public int hashCode() {
		return modulus.hashCode();
	}
}
