/*
 * Stand-in for IAIK-CMS iaik.cms.SecurityProvider: the cryptographic operations CMS needs (digest, signature
 * from a hash or from the signed attributes, verification, key decryption), done through the JCA providers
 * of the JDK. RSA signatures from a hash are PKCS#1 v1.5 over a DigestInfo; ECDSA signs the hash itself.
 * Subclasses (the project's CMS providers) override the operations and use the protected helpers.
 */
package iaik.cms;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

public class SecurityProvider {

	/** rsaEncryption: a signature algorithm that names only the key type; the digest comes separately. */
	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
	private static final String RSASSA_PSS = "1.2.840.113549.1.1.10";

	public SecurityProvider() {
	}

	/**
	 * Signs an already computed hash: RSA (rsaEncryption or xxxwithRSA) as PKCS#1 v1.5 over the DigestInfo of
	 * digestAlgorithm and hash, ECDSA over the hash.
	 */
	public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PrivateKey privateKey, byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature;
		byte[] data;
		if (isRSA(signatureAlgorithm)) {
			signature = Signature.getInstance("NONEwithRSA");
			data = new DigestInfo(digestAlgorithm, hash).toByteArray();
		} else if (isECDSA(signatureAlgorithm)) {
			signature = Signature.getInstance("NONEwithECDSA");
			data = hash;
		} else {
			throw new NoSuchAlgorithmException("cannot sign a hash with " + signatureAlgorithm);
		}
		signature.initSign(privateKey);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * Signs the DER encoded signed attributes: from their hash for rsaEncryption, otherwise with the JCA
	 * signature of that name.
	 */
	public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PrivateKey privateKey, byte[] signedAttributes)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (RSA_ENCRYPTION.equals(signatureAlgorithm.getAlgorithm().getID())) {
			return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, privateKey,
					getHash(digestAlgorithm, signedAttributes));
		}
		Signature signature = getSignature(signatureAlgorithm, Cipher.ENCRYPT_MODE, privateKey);
		setParameters(signature, signatureAlgorithm);
		signature.update(signedAttributes);
		return signature.sign();
	}

	/**
	 * Verifies a signature over the DER encoded signed attributes: from their hash for rsaEncryption,
	 * otherwise with the JCA signature of that name.
	 */
	public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PublicKey publicKey, byte[] signedAttributes, byte[] signatureValue)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (RSA_ENCRYPTION.equals(signatureAlgorithm.getAlgorithm().getID())) {
			return verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey,
					getHash(digestAlgorithm, signedAttributes), signatureValue);
		}
		Signature signature = getSignature(signatureAlgorithm, Cipher.DECRYPT_MODE, publicKey);
		setParameters(signature, signatureAlgorithm);
		signature.update(signedAttributes);
		return signature.verify(signatureValue);
	}

	/**
	 * Verifies a signature of an already computed hash: RSA by decrypting the PKCS#1 block and comparing its
	 * DigestInfo (digest algorithm, where NULL and absent parameters are equal, and digest), ECDSA directly.
	 */
	public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PublicKey publicKey, byte[] hash, byte[] signatureValue)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (isECDSA(signatureAlgorithm)) {
			Signature signature = Signature.getInstance("NONEwithECDSA");
			signature.initVerify(publicKey);
			signature.update(hash);
			return signature.verify(signatureValue);
		}
		if (!isRSA(signatureAlgorithm)) {
			throw new NoSuchAlgorithmException("cannot verify a hash signed with " + signatureAlgorithm);
		}
		byte[] block;
		try {
			block = getCipher("RSA/ECB/PKCS1Padding", Cipher.DECRYPT_MODE, publicKey, null).doFinal(signatureValue);
		} catch (NoSuchPaddingException | InvalidAlgorithmParameterException e) {
			throw new NoSuchAlgorithmException("no RSA cipher: " + e.getMessage());
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			// not an RSA signature made with this key
			return false;
		}
		DigestInfo recovered;
		try {
			recovered = new DigestInfo(block);
		} catch (CodingException e) {
			return false;
		}
		return recovered.getDigestAlgorithm().equals(digestAlgorithm) && Arrays.equals(recovered.getDigest(), hash);
	}

	/** Decrypts an encrypted content-encryption key; the content cipher is not known here, so the key is "RAW". */
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey privateKey)
			throws BadPaddingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException {
		return decryptKey(encryptedKey, keyEncryptionAlgorithm, privateKey, "RAW");
	}

	/** Decrypts an encrypted content-encryption key with the cipher named by keyEncryptionAlgorithm. */
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey privateKey,
			String keyType) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException {
		byte[] key;
		try {
			key = getCipher(keyEncryptionAlgorithm.getImplementationName(), Cipher.DECRYPT_MODE, privateKey, null)
					.doFinal(encryptedKey);
		} catch (InvalidAlgorithmParameterException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException("cannot decrypt the key: " + e.getMessage());
		}
		return new SecretKeySpec(key, keyType);
	}

	/** The digest of data with this digest algorithm. */
	protected byte[] getHash(AlgorithmID digestAlgorithm, byte[] data) throws NoSuchAlgorithmException {
		return digestAlgorithm.getMessageDigestInstance().digest(data);
	}

	/**
	 * The JCA signature of this algorithm; mode Cipher.ENCRYPT_MODE initialises it for signing with a
	 * private key, Cipher.DECRYPT_MODE for verifying with a public key, any other mode leaves it uninitialised.
	 */
	protected Signature getSignature(AlgorithmID signatureAlgorithm, int mode, Key key)
			throws NoSuchAlgorithmException, InvalidKeyException {
		Signature signature = Signature.getInstance(signatureAlgorithm.getImplementationName());
		if (mode == Cipher.ENCRYPT_MODE) {
			if (!(key instanceof PrivateKey)) {
				throw new InvalidKeyException("signing needs a private key");
			}
			signature.initSign((PrivateKey) key);
		} else if (mode == Cipher.DECRYPT_MODE) {
			if (!(key instanceof PublicKey)) {
				throw new InvalidKeyException("verifying needs a public key");
			}
			signature.initVerify((PublicKey) key);
		}
		return signature;
	}

	/** The parameters of the signature algorithm (a PSSParameterSpec for RSASSA-PSS), null if it has none. */
	protected AlgorithmParameterSpec getAlgorithmParameterSpec(AlgorithmID signatureAlgorithm)
			throws InvalidParameterSpecException, NoSuchAlgorithmException {
		if (!RSASSA_PSS.equals(signatureAlgorithm.getAlgorithm().getID()) || signatureAlgorithm.getParameter() == null) {
			return null;
		}
		AlgorithmParameters parameters = AlgorithmParameters.getInstance("RSASSA-PSS");
		try {
			parameters.init(DerCoder.encode(signatureAlgorithm.getParameter()));
		} catch (IOException e) {
			throw new InvalidParameterSpecException("bad RSASSA-PSS parameters: " + e.getMessage());
		}
		return parameters.getParameterSpec(PSSParameterSpec.class);
	}

	/** A JCA cipher of this transformation, initialised with the key and parameters (which may be null). */
	protected Cipher getCipher(String algorithm, int mode, Key key, AlgorithmParameters parameters)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(mode, key, parameters);
		return cipher;
	}

	private void setParameters(Signature signature, AlgorithmID signatureAlgorithm) throws NoSuchAlgorithmException {
		try {
			AlgorithmParameterSpec spec = getAlgorithmParameterSpec(signatureAlgorithm);
			if (spec != null) {
				signature.setParameter(spec);
			}
		} catch (InvalidParameterSpecException | InvalidAlgorithmParameterException e) {
			throw new NoSuchAlgorithmException("bad parameters for " + signatureAlgorithm + ": " + e.getMessage());
		}
	}

	private static boolean isRSA(AlgorithmID algorithm) {
		return RSA_ENCRYPTION.equals(algorithm.getAlgorithm().getID())
				|| algorithm.getImplementationName().toUpperCase().endsWith("WITHRSA");
	}

	private static boolean isECDSA(AlgorithmID algorithm) {
		return algorithm.getImplementationName().toUpperCase().endsWith("WITHECDSA");
	}
}
