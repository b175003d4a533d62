package com.elbedex.pknet.provider;

import java.security.PrivilegedAction;

/**
 * Registers the remote signature engines in the Remote provider. The remote hash signature
 * (RemoteHashSignature) has no engine that can be made without arguments, so none is registered.
 */
@SuppressWarnings("rawtypes")
public class RemoteProviderPrivilegedAction implements PrivilegedAction {
	private final RemoteProvider provider;

	public RemoteProviderPrivilegedAction(RemoteProvider provider) {
		this.provider = provider;
	}

	public Object run() {
		return provider;
	}
}
