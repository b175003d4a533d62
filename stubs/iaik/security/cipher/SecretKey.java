/*
 * Stand-in for IAIK-JCE iaik.security.cipher.SecretKey: raw secret key bytes with a settable algorithm name.
 */
package iaik.security.cipher;

public class SecretKey implements javax.crypto.SecretKey {

	private static final long serialVersionUID = 1L;

	private byte[] key;
	private String algorithm;

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		return key.clone();
	}
}
