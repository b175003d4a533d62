/*
 * Stand-in for IAIK-JCE iaik.security.pbe.PBEGenParameterSpec: the type of a spec for generating PBE
 * parameters (the project only tests for it with instanceof).
 */
package iaik.security.pbe;

import java.security.spec.AlgorithmParameterSpec;

public class PBEGenParameterSpec implements AlgorithmParameterSpec {
}
