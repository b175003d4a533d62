/*
 * Stand-in for IAIK-JCE iaik.security.md.Md5: the MD5 message digest, backed by BouncyCastle MD5Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class Md5 extends BCMessageDigest {

	public Md5() {
		super(new MD5Digest());
	}
}
