/*
 * Keeps signing credentials in a PKCS#12 file whose path comes from the SoftwareKeyStore setting
 * and whose store password is the PIN. makeLogin loads the file into m_store and keeps the PIN in
 * m_pin. getList, changePin, remove and importFromPFX then work on that in-memory store, and those
 * that change it write it back through save with the current m_pin. remove and importFromPFX need
 * an earlier login, which checkLogin tests, and Finalize drops both fields, so a new login is then
 * needed.
 */
package com.elbedex.pknet;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Software credentials.<br>
 * Credentials kept in a PKCS#12 key store file, named by the "SoftwareKeyStore" setting, whose
 * password is the PIN.
 */
public class SoftwareCredentials extends Filter implements ICredentials {
	/**
	 * The loaded key store; it is null before a login and after Finalize, which is what checkLogin
	 * tests.
	 */
	protected KeyStore m_store = null;
	/**
	 * The PIN that opened m_store; save and every getKey call use it, so it must stay the password
	 * of both the file and each key entry.
	 */
	protected String m_pin = null;
	protected int m_sendOTPRequired = 0;

	protected File getStoreFile() throws PKNetException {
		// The setting is read again on each call, so a change to it takes effect at the next login
		// or save; a missing or empty value throws 276.
		String path = PKNet.getProperty("SoftwareKeyStore", null);
		if (path == null || path.length() == 0)
			throw new PKNetException(276, "No software key store configured");
		return new File(path);
	}

	protected static KeyStore load(InputStream in, String password) throws PKNetException {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password == null ? null : password.toCharArray());
			return store;
		} catch (IOException e) {
			// On a wrong password the JDK's PKCS#12 load throws an IOException caused by
			// UnrecoverableKeyException; reporting it as 787 lets callers tell a bad PIN from an
			// unreadable or damaged file (262).
			if (e.getCause() instanceof UnrecoverableKeyException)
				throw new PKNetException(787, "Invalid PIN.");
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		} catch (Exception e) {
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		}
	}

	protected void save() throws PKNetException {
		// The whole file is rewritten, so every in-memory change since the login is saved, not
		// only the latest one.
		try (OutputStream out = new FileOutputStream(getStoreFile())) {
			m_store.store(out, m_pin.toCharArray());
		} catch (Exception e) {
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		}
	}

	protected void checkLogin() throws PKNetException {
		if (m_store == null)
			throw new PKNetException(262, "Not logged in");
	}

	public String getTokenType() throws PKNetException {
		return "Software";
	}

	public boolean isTokenPresent() throws PKNetException {
		return getStoreFile().isFile();
	}

	public boolean AskPIN() throws PKNetException {
		return true;
	}

	/** Opens the key store with the PIN; without an external GUI the user is asked. */
	public void makeLogin(String pin) throws PKNetException {
		// The given PIN is used only when the external GUI is on and the PIN is not null;
		// otherwise it comes from PKNet.getPIN and the argument is ignored.
		if (!PKNet.isExternalGUIEnabled() || pin == null)
			pin = PKNet.getPIN();
		if (!isTokenPresent())
			throw new PKNetException(267, "Token not present.");
		try (InputStream in = new FileInputStream(getStoreFile())) {
			// If load throws, neither field is assigned, so a failed login leaves the previous
			// session as it was.
			m_store = load(in, pin);
			m_pin = pin;
		} catch (IOException e) {
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		}
	}

	/** Re-protects the key store, its keys included, with the new PIN. */
	public void changePin(String currentPIN, String newPIN, String confirmNewPIN) throws PKNetException {
		// A null confirmation skips this check.
		if (confirmNewPIN != null && !confirmNewPIN.equals(newPIN))
			throw new PKNetException(261, "Change PIN error: the confirmation differs");
		// The login reloads the file and checks the current PIN; m_pin then holds the password
		// that each key entry is read with below.
		makeLogin(currentPIN);
		try {
			for (String alias : Collections.list(m_store.aliases())) {
				if (m_store.isKeyEntry(alias)) {
					Key key = m_store.getKey(alias, m_pin.toCharArray());
					// Each key is stored again with its own chain under the new password; entries
					// that hold only certificates stay as they are.
					m_store.setKeyEntry(alias, key, newPIN.toCharArray(), m_store.getCertificateChain(alias));
				}
			}
		} catch (Exception e) {
			throw new PKNetException(261, "Change PIN error: " + e.getMessage());
		}
		// m_pin changes only after every key has been re-protected, and save then protects the
		// file with the new PIN too.
		m_pin = newPIN;
		save();
	}

	public void makeCredentialLogin(Credential credential) throws PKNetException {
		throw new PKNetException(262, "Credential login: unsupported mechanism");
	}

	public Credential selectSignCredential(String pin) throws PKNetException {
		return selectFromList(getList(pin));
	}

	/** This token type has no OTP, so only a null or blank value is accepted. */
	public Credential selectSignCredential(String pin, String otp) throws PKNetException {
		// Blank means null or only whitespace: for example, " " is accepted and "123" throws 269.
		if (otp != null && !"".equals(otp.trim()))
			throw new PKNetException(269, "Invalid OTP value for Software Credentials type");
		return selectSignCredential(pin);
	}

	public Credential[] getList() throws PKNetException {
		return getList(null);
	}

	/** The key entries of the key store with their certificate chains. */
	public Credential[] getList(String pin) throws PKNetException {
		// Each call reloads the store from disk and may ask for the PIN.
		makeLogin(pin);
		List<Credential> list = new ArrayList<Credential>();
		try {
			for (String alias : Collections.list(m_store.aliases())) {
				if (!m_store.isKeyEntry(alias))
					continue;
				Key key = m_store.getKey(alias, m_pin.toCharArray());
				Certificate[] chain = m_store.getCertificateChain(alias);
				// Only RSA keys that have a certificate chain become credentials; other key
				// entries are skipped without an error.
				if (!(key instanceof RSAPrivateKey) || chain == null)
					continue;
				X509Certificate[] certs = new X509Certificate[chain.length];
				for (int i = 0; i < chain.length; i++)
					certs[i] = new X509Certificate(chain[i].getEncoded());
				Credential credential = new Credential(alias.getBytes("UTF-8"), alias, (RSAPrivateKey) key, false);
				credential.setCertificate(certs[0]);
				credential.setChain(certs);
				list.add(credential);
			}
			// This is thrown inside the try, so the first catch rethrows it as it is instead of
			// turning it into 262.
			if (list.isEmpty())
				throw new PKNetException(269, "No credentials found.");
			return filter(list.toArray(new Credential[list.size()]));
		} catch (PKNetException e) {
			throw e;
		} catch (Exception e) {
			PKNet.errorTrace("Key store error", e);
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		}
	}

	public Credential[] getList(String pin, String otp) throws PKNetException {
		return getList(pin);
	}

	/** Removes the credential's entry from the key store. */
	public void remove(String fullname, Credential credential) throws PKNetException {
		checkLogin();
		try {
			m_store.deleteEntry(credential.getAlias());
		} catch (Exception e) {
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		}
		save();
	}

	/** Adds the key entry of a PKCS#12 file to the key store under the alias. */
	public void importFromPFX(String alias, byte[] pfx, String password) throws PKNetException {
		checkLogin();
		// A wrong PFX password fails here with 787 from load.
		KeyStore source = load(new ByteArrayInputStream(pfx), password);
		try {
			for (String entry : Collections.list(source.aliases())) {
				if (source.isKeyEntry(entry)) {
					// Only the first key entry found is taken: it is stored under the caller's
					// alias with the key protected by the current PIN and written to disk at once,
					// and KeyStore replaces any entry that already has that alias.
					m_store.setKeyEntry(alias, source.getKey(entry, password.toCharArray()), m_pin.toCharArray(),
							source.getCertificateChain(entry));
					save();
					return;
				}
			}
		} catch (Exception e) {
			throw new PKNetException(262, "Key store error: " + e.getMessage());
		}
		throw new PKNetException(269, "No credentials found.");
	}

	public void Finalize() {
		// After this, remove and importFromPFX fail with 262 until makeLogin runs again.
		m_store = null;
		m_pin = null;
	}

	/** Software keys need no second factor. */
	public void make2ndAuthLogin(Credential credential) throws PKNetException {
	}

	public boolean isChangePINRequired() throws PKNetException {
		return false;
	}

	public void setSendOTPRequired(int sendOTPRequired) {
		m_sendOTPRequired = sendOTPRequired;
	}
}
