/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.PKIStatus: the status of an RFC 3161 response, 0 granted,
 * 1 grantedWithMods, 2 rejection, 3 waiting, 4 revocationWarning, 5 revocationNotification.
 */
package iaik.tsa.asn1;

public class PKIStatus {

	private static final String[] NAMES = { "granted", "grantedWithMods", "rejection", "waiting", "revocationWarning",
			"revocationNotification" };

	private final int status;

	public PKIStatus(int status) {
		this.status = status;
	}

	int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return status >= 0 && status < NAMES.length ? NAMES[status] : "status " + status;
	}
}
