/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.ReqCert: how an OCSP request names a certificate. Only type 0,
 * the RFC 6960 CertID, is supported.
 */
package iaik.x509.ocsp;

public class ReqCert {

	/** Type 0: the RFC 6960 certificate identifier. */
	private static final int CERT_ID = 0;

	private final CertID id;

	/** type must be 0 (certID) and value a CertID. */
	public ReqCert(int type, Object value) {
		if (type != CERT_ID || !(value instanceof CertID)) {
			throw new IllegalArgumentException("only type 0 (certID) with a CertID is supported, not type " + type);
		}
		this.id = (CertID) value;
	}

	CertID getCertID() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ReqCert && id.equals(((ReqCert) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
