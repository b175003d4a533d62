/*
 * Stand-in for IAIK-JCE iaik.security.provider.IAIK: a JCA provider named "IAIK". It registers no
 * services.
 */
package iaik.security.provider;

import java.security.Provider;

public final class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	private static final IAIK INSTANCE = new IAIK();

	private IAIK() {
		super("IAIK", "1.0", "Stand-in for the IAIK provider (no services)");
	}

	public static IAIK getInstance() {
		return INSTANCE;
	}
}
