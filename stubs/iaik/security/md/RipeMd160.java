/*
 * Stand-in for IAIK-JCE iaik.security.md.RipeMd160: the RIPEMD-160 message digest, backed by BouncyCastle RIPEMD160Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class RipeMd160 extends BCMessageDigest {

	public RipeMd160() {
		super(new RIPEMD160Digest());
	}
}
