/*
 * Stand-in for IAIK-JCE iaik.security.md.SHA384: the SHA-384 message digest, backed by BouncyCastle SHA384Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class SHA384 extends BCMessageDigest {

	public SHA384() {
		super(new SHA384Digest());
	}
}
