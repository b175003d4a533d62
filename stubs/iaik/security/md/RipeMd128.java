/*
 * Stand-in for IAIK-JCE iaik.security.md.RipeMd128: the RIPEMD-128 message digest, backed by BouncyCastle RIPEMD128Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class RipeMd128 extends BCMessageDigest {

	public RipeMd128() {
		super(new RIPEMD128Digest());
	}
}
