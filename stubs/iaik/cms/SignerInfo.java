/*
 * Stand-in for IAIK-CMS iaik.cms.SignerInfo: one signer info of a SignedData, backed by BouncyCastle
 * SignerInformation. Bridge: SignerInfo(SignerInformation).
 */
package iaik.cms;

import org.bouncycastle.cms.SignerInformation;

public class SignerInfo {

	private final SignerInformation signer;

	/** Bridge: from a BouncyCastle SignerInformation. */
	public SignerInfo(SignerInformation signer) {
		this.signer = signer;
	}
}
