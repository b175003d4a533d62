package com.elbedex.pknet.provider;

import java.security.PrivilegedAction;

/**
 * Registers the CSC signature engines in the CSC provider. CSCSignature and CSCHashSignature need
 * constructor arguments, which the provider framework cannot give, so none is registered.
 */
@SuppressWarnings("rawtypes")
public class CSCProviderPrivilegedAction implements PrivilegedAction {
	private final CSCProvider provider;

	public CSCProviderPrivilegedAction(CSCProvider provider) {
		this.provider = provider;
	}

	public Object run() {
		return provider;
	}
}
