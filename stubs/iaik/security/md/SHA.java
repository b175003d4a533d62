/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA: the SHA-1 message digest, backed by BouncyCastle SHA1Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class SHA extends BCMessageDigest {

	public SHA() {
		super(new SHA1Digest());
	}
}
