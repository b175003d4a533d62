/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA224: the SHA-224 message digest, backed by BouncyCastle SHA224Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class SHA224 extends BCMessageDigest {

	public SHA224() {
		super(new SHA224Digest());
	}
}
