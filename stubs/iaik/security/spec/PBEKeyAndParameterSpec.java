/*
 * Stand-in for IAIK-JCE iaik.security.spec.PBEKeyAndParameterSpec: password, salt, iteration count and
 * length of the key to derive, for a PBE key generator.
 */
package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;

public class PBEKeyAndParameterSpec implements AlgorithmParameterSpec {

	private final byte[] password;
	private final byte[] salt;
	private final int iterationCount;
	private final int derivedKeyLength;

	public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
		this.password = password.clone();
		this.salt = salt.clone();
		this.iterationCount = iterationCount;
		this.derivedKeyLength = derivedKeyLength;
	}
}
