/*
 * Stand-in for IAIK-JCE iaik.security.md.Md2: the MD2 message digest, backed by BouncyCastle MD2Digest.
 */
package iaik.security.md;

import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.jcajce.provider.digest.BCMessageDigest;

public class Md2 extends BCMessageDigest {

	public Md2() {
		super(new MD2Digest());
	}
}
