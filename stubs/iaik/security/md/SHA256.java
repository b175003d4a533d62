/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA256: the SHA-256 message digest, backed by BouncyCastle SHA256Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class SHA256 extends BCMessageDigest {

	public SHA256() {
		super(new SHA256Digest());
	}
}
