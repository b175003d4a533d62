/*
 * Part of the software-token stand-in for the Selrarex PKCS#11 layer (see Selrarex): the token in the
 * slot, a PKCS#12 file whose password is the user PIN, with its login state and the PKCS#11 objects
 * it shows (certificates, RSA/EC private and public keys).
 */
package it.selrarex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Token {
	static final int CKA_CLASS = 0x0, CKA_LABEL = 0x3, CKA_VALUE = 0x11, CKA_KEY_TYPE = 0x100, CKA_ID = 0x102,
			CKA_MODULUS = 0x120, CKA_ALWAYS_AUTHENTICATE = 0x202;
	static final int CKK_RSA = 0, CKK_EC = 3;
	private static final int MAX_PIN_TRIES = 3;

	final File file;
	boolean pinToBeChanged;
	int openSessions;
	private KeyStore store;
	private String pin;
	private int failedTries;

	/** A PKCS#11 object: its attributes, and for a private key the key itself. */
	static class TokenObject {
		final long handle;
		final Map<Integer, Object> attributes = new HashMap<Integer, Object>();
		final Key key;

		TokenObject(long handle, int objectClass, byte[] id, byte[] label, Key key) {
			this.handle = handle;
			this.key = key;
			attributes.put(CKA_CLASS, objectClass);
			attributes.put(CKA_ID, id);
			attributes.put(CKA_LABEL, label);
		}
	}

	Token(File file, boolean pinToBeChanged) {
		this.file = file;
		this.pinToBeChanged = pinToBeChanged;
	}

	boolean isLoggedIn() {
		return store != null;
	}

	private KeyStore load(String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}

	/** Checks the PIN against the file, counting the wrong tries; returns the opened store. */
	private KeyStore verify(String function, String candidate) {
		// The wrong-PIN count is kept only in this object, so it starts again at zero whenever
		// currentToken makes a new Token, whereas a card keeps the counter on the chip.
		if (failedTries >= MAX_PIN_TRIES)
			throw new SelrarexException(function, SelrarexException.CKR_PIN_LOCKED, "PIN locked");
		if (candidate == null)
			throw new SelrarexException(function, SelrarexException.CKR_PIN_INCORRECT, "no PIN given");
		try {
			KeyStore opened = load(candidate);
			failedTries = 0;
			return opened;
		} catch (IOException e) {
			if (!(e.getCause() instanceof UnrecoverableKeyException))
				throw new SelrarexException(function, SelrarexException.CKR_DEVICE_ERROR, e.getMessage());
			failedTries++;
			if (failedTries >= MAX_PIN_TRIES)
				throw new SelrarexException(function, SelrarexException.CKR_PIN_LOCKED, "PIN locked");
			throw new SelrarexException(function, SelrarexException.CKR_PIN_INCORRECT, "PIN incorrect");
		} catch (Exception e) {
			throw new SelrarexException(function, SelrarexException.CKR_DEVICE_ERROR, e.getMessage());
		}
	}

	void login(String candidate) {
		if (isLoggedIn())
			throw new SelrarexException("J_Login", SelrarexException.CKR_USER_ALREADY_LOGGED_IN, "already logged in");
		store = verify("J_Login", candidate);
		pin = candidate;
	}

	/** The context-specific login a key asks for before each use. */
	void loginContext(String candidate) {
		requireLogin("J_Login");
		verify("J_Login", candidate);
	}

	void logout() {
		store = null;
		pin = null;
	}

	void requireLogin(String function) {
		if (!isLoggedIn())
			throw new SelrarexException(function, SelrarexException.CKR_USER_NOT_LOGGED_IN, "user not logged in");
	}

	/** Re-protects the file, its keys included, with the new PIN. */
	void setPIN(String oldPin, String newPin) {
		requireLogin("J_SetPIN");
		KeyStore current = verify("J_SetPIN", oldPin);
		if (newPin == null || newPin.length() == 0)
			throw new SelrarexException("J_SetPIN", SelrarexException.CKR_PIN_LEN_RANGE, "empty PIN");
		try {
			KeyStore changed = KeyStore.getInstance("PKCS12");
			changed.load(null, null);
			for (String alias : Collections.list(current.aliases())) {
				if (current.isKeyEntry(alias))
					changed.setKeyEntry(alias, current.getKey(alias, oldPin.toCharArray()), newPin.toCharArray(),
							current.getCertificateChain(alias));
				else
					changed.setCertificateEntry(alias, current.getCertificate(alias));
			}
			try (OutputStream out = new FileOutputStream(file)) {
				changed.store(out, newPin.toCharArray());
			}
			store = changed;
			pin = newPin;
			pinToBeChanged = false;
		} catch (Exception e) {
			throw new SelrarexException("J_SetPIN", SelrarexException.CKR_DEVICE_ERROR, e.getMessage());
		}
	}

	private static byte[] keyId(PublicKey key) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(key.getEncoded());
	}

	private static void addKeyAttributes(TokenObject object, Key key) {
		object.attributes.put(CKA_KEY_TYPE, key.getAlgorithm().equals("EC") ? CKK_EC : CKK_RSA);
		if (key instanceof RSAKey)
			object.attributes.put(CKA_MODULUS, ((RSAKey) key).getModulus());
	}

	/**
	 * The objects a session sees: private keys only after login, public keys and certificates when
	 * readable. Each object keeps its handle whether or not the session is logged in.
	 */
	List<TokenObject> objects() {
		List<TokenObject> objects = new ArrayList<TokenObject>();
		int handle = 0;
		try {
			// Before login the file is opened without a password; if that read fails with an
			// IOException, the list comes back empty (see the catch below), where a card would
			// still list its public objects.
			KeyStore keyStore = isLoggedIn() ? store : load(null);
			List<Certificate> seen = new ArrayList<Certificate>();
			List<String> aliases = Collections.list(keyStore.aliases());
			Collections.sort(aliases);
			for (String alias : aliases) {
				Certificate[] chain = keyStore.getCertificateChain(alias);
				if (chain == null && keyStore.getCertificate(alias) != null)
					chain = new Certificate[] { keyStore.getCertificate(alias) };
				if (chain == null)
					continue;
				byte[] label = alias.getBytes("UTF-8");
				PublicKey publicKey = chain[0].getPublicKey();
				byte[] id = keyId(publicKey);
				if (keyStore.isKeyEntry(alias)) {
					handle++;
					if (isLoggedIn()) {
						PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, pin.toCharArray());
						TokenObject priv = new TokenObject(handle, ObjectClass.CKO_PRIVATE_KEY, id, label, privateKey);
						addKeyAttributes(priv, publicKey);
						// Fixed at FALSE for every key, so no key here asks for the
						// context-specific login, while a card reports the value each key carries.
						priv.attributes.put(CKA_ALWAYS_AUTHENTICATE, Boolean.FALSE);
						objects.add(priv);
					}
					TokenObject pub = new TokenObject(++handle, ObjectClass.CKO_PUBLIC_KEY, id, label, publicKey);
					addKeyAttributes(pub, publicKey);
					objects.add(pub);
				}
				for (Certificate cert : chain) {
					if (seen.contains(cert))
						continue;
					seen.add(cert);
					TokenObject certObject = new TokenObject(++handle, ObjectClass.CKO_CERTIFICATE,
							keyId(cert.getPublicKey()), cert == chain[0] ? label : null, null);
					certObject.attributes.put(CKA_VALUE, cert.getEncoded());
					objects.add(certObject);
				}
			}
		} catch (IOException e) {
			// certificates protected by the PIN cannot be read before login
		} catch (Exception e) {
			throw new SelrarexException("J_FindObjects", SelrarexException.CKR_DEVICE_ERROR, e.getMessage());
		}
		return objects;
	}

	TokenObject object(String function, long handle) {
		for (TokenObject object : objects())
			if (object.handle == handle)
				return object;
		throw new SelrarexException(function, SelrarexException.CKR_OBJECT_HANDLE_INVALID, "no object " + handle);
	}
}
