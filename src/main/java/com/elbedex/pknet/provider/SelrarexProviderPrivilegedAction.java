package com.elbedex.pknet.provider;

import java.security.PrivilegedAction;

/**
 * Registers the smart-card signature engines in the Selrarex provider, each under the name of its class.
 */
@SuppressWarnings("rawtypes")
public class SelrarexProviderPrivilegedAction implements PrivilegedAction {
	private final SelrarexProvider provider;

	public SelrarexProviderPrivilegedAction(SelrarexProvider provider) {
		this.provider = provider;
	}

	public Object run() {
		provider.put("Signature.SHA512withECDSA", "com.elbedex.pknet.security.ec.SHA512withECDSA");
		provider.put("Signature.SHA512withECDSAPlain", "com.elbedex.pknet.security.ec.SHA512withECDSAPlain");
		provider.put("Signature.SHA384withECDSAplain", "com.elbedex.pknet.security.ec.SHA384withECDSAplain");
		return null;
	}
}
