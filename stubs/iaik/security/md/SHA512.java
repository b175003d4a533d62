/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA512: the SHA-512 message digest, backed by BouncyCastle SHA512Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class SHA512 extends BCMessageDigest {

	public SHA512() {
		super(new SHA512Digest());
	}
}
