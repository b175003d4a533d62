/*
 * Stand-in for IAIK-CMS iaik.cms.IssuerSerial: the issuer name and serial number of a certificate, as an
 * ESSCertIDv2 holds it, backed by BouncyCastle IssuerSerial.
 * Bridge: IssuerSerial(org.bouncycastle.asn1.x509.IssuerSerial).
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;

public class IssuerSerial {

	private final org.bouncycastle.asn1.x509.IssuerSerial issuerSerial;

	/** Bridge: from a BouncyCastle IssuerSerial. */
	public IssuerSerial(org.bouncycastle.asn1.x509.IssuerSerial issuerSerial) {
		this.issuerSerial = issuerSerial;
	}

	public ASN1Object toASN1Object() {
		return DerCoder.fromASN1(issuerSerial);
	}
}
