/*
 * Stand-in for IAIK-JCE iaik.asn1.structures.GeneralName, backed by BouncyCastle GeneralName.
 * Bridge: GeneralName(org.bouncycastle.asn1.x509.GeneralName) and toBCGeneralName().
 */
package iaik.asn1.structures;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;

public class GeneralName {

	private final org.bouncycastle.asn1.x509.GeneralName generalName;

	/**
	 * A general name of the given type (4 = directoryName, 6 = uniformResourceIdentifier, ...). The value is a
	 * Name or X500Principal for a directory name, otherwise its text.
	 */
	public GeneralName(int type, Object value) {
		if (value instanceof Name) {
			generalName = new org.bouncycastle.asn1.x509.GeneralName(type, ((Name) value).toX500Name());
		} else if (value instanceof X500Principal) {
			generalName = new org.bouncycastle.asn1.x509.GeneralName(type,
					X500Name.getInstance(((X500Principal) value).getEncoded()));
		} else {
			generalName = new org.bouncycastle.asn1.x509.GeneralName(type, String.valueOf(value));
		}
	}

	/** Bridge: from a BouncyCastle GeneralName. */
	public GeneralName(org.bouncycastle.asn1.x509.GeneralName generalName) {
		this.generalName = generalName;
	}

	/** Bridge: as a BouncyCastle GeneralName. */
	public org.bouncycastle.asn1.x509.GeneralName toBCGeneralName() {
		return generalName;
	}

	/** BouncyCastle's rendering: the type number, ": " and the value, e.g. "6: http://ocsp.example.com". */
	@Override
	public String toString() {
		return generalName.toString();
	}
}
