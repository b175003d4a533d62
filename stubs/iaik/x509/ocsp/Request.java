/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.Request: one entry of an OCSP request's list, backed by
 * BouncyCastle's asn1.ocsp.Request (no single request extensions).
 */
package iaik.x509.ocsp;

public class Request {

	private final ReqCert reqCert;

	public Request(ReqCert reqCert) {
		this.reqCert = reqCert;
	}

	org.bouncycastle.asn1.ocsp.Request toRequest() {
		return new org.bouncycastle.asn1.ocsp.Request(reqCert.getCertID().toCertID(), null);
	}
}
