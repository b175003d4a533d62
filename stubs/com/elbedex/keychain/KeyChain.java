/*
 * Stand-in for a keychain of the macOS Keychain, which the native KeyChainLib would return (no macOS
 * keychain here, and KeyChainLib's native methods stay native, so this path stops before it). A plain
 * keychain: a password and the identities it holds.
 */
package com.elbedex.keychain;

public class KeyChain {
	private final String password;
	private final KeyChainIdentity[] identities;
	private boolean loggedIn;

	public KeyChain(String password, KeyChainIdentity[] identities) {
		this.password = password;
		this.identities = identities;
	}

	/** Unlocks the keychain: 256 when it is already unlocked, 160 for a wrong password. */
	public void Login(String pwd) {
		if (loggedIn)
			throw new KeyChainException("Login", 256, "already logged in");
		if (!password.equals(pwd))
			throw new KeyChainException("Login", 160, "wrong password");
		loggedIn = true;
	}

	public KeyChainIdentity[] GetIdentityList() {
		return identities.clone();
	}

	public static void ReleaseIdentityList(KeyChainIdentity[] list) {
		for (KeyChainIdentity identity : list)
			identity.Release();
	}
}
