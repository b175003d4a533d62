/*
 * Exercises SelrarexCredentials against a software token file made by PkiFixture. One RSA key pair
 * and certificate are made once for the class. Before each test, a token file protected by PIN
 * 1234 is written into a new temporary directory and named by the SelrarexTokenFile property. Each
 * test ends by calling Finalize and clearing the properties. The last two tests log in, find the
 * private key through the static session and hand it to CMSSelrarexProvider, then check its output
 * with the JDK against the certificate's public key.
 */
package com.elbedex.pknet;

import static com.elbedex.pknet.PkiFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elbedex.pknet.provider.CMSSelrarexProvider;
import com.elbedex.pknet.security.rsa.RSAPrivKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import it.selrarex.SelrarexObject;

import java.io.File;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelrarexCredentialsTest {
	static KeyPair keys;
	static X509Certificate cert;
	@TempDir
	File dir;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own SelrarexCredentials.
	 */
	SelrarexCredentials token = new SelrarexCredentials();

	@BeforeAll
	static void makeKeys() throws Exception {
		keys = keyPair();
		cert = certificate(keys, "CN=Mario Rossi", 365 * DAY, 0);
	}

	@BeforeEach
	void insertToken() throws Exception {
		// PKNet's properties are static, so values left behind by another test would otherwise
		// carry over.
		PKNet.m_properties.clear();
		PKNet.setProperty("ExternalGUI", "true");
		// The TempDir field is new for each test, so deleting or re-protecting the file in one
		// test leaves the others untouched.
		PKNet.setProperty("SelrarexTokenFile", tokenFile(dir, keys, cert, "signer", "1234").getPath());
	}

	@AfterEach
	void finish() {
		token.Finalize();
		PKNet.m_properties.clear();
	}

	@Test
	void tokenPresenceFollowsTheTokenFile() throws Exception {
		assertTrue(token.isTokenPresent());
		assertEquals("Selrarex", token.getTokenType());
		assertTrue(token.getCardLibrary().endsWith("token.p12"));
		// Deleting the file is how the test removes the token; presence is then asked again on the
		// same object.
		new File(PKNet.getProperty("SelrarexTokenFile", null)).delete();
		assertFalse(token.isTokenPresent());
	}

	@Test
	void loginChecksThePin() throws Exception {
		PKNetException wrong = assertThrows(PKNetException.class, () -> token.makeLogin("0000"));
		assertEquals(262, wrong.getErrorCode());
		token.makeLogin("1234");
		token.makeLogin("1234");  // already logged in counts as success
	}

	@Test
	void changePinReprotectsTheToken() throws Exception {
		PKNet.setProperty("SelrarexPINToBeChanged", "true");
		assertTrue(token.isTokenPresent());
		assertTrue(token.isChangePINRequired());
		token.changePin("1234", "5678", null);
		assertFalse(token.isChangePINRequired());
		// Finalize drops the login, so the next makeLogin checks the PIN against the re-protected
		// file, and the old PIN 1234 then fails.
		token.Finalize();
		assertThrows(PKNetException.class, () -> token.makeLogin("1234"));
		token.makeLogin("5678");
	}

	// the token's RSA private key, found as the program finds it: CKA_CLASS 3 with the template of getList
	static RSAPrivKey tokenKey() {
		// Attributes come back in template order, so index 0 holds the class; the 2048 key size is
		// passed as given, not read from the token.
		for (SelrarexObject object : SelrarexCredentials.m_session.J_FindObjects(null, new int[] { 0, 256, 258, 3, 17, 288 }))
			if (object.getAttributes()[0].getIntValue() == 3)
				return new RSAPrivKey(SelrarexCredentials.m_session, object.getHandle(), object.getAttributes()[2].getByteValue(), 2048, false);
		throw new AssertionError("no private key on the token");
	}

	@Test
	void cmsProviderSignsAHashWithTheTokenKey() throws Exception {
		token.makeLogin("1234");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("content".getBytes());
		// The provider gets only the SHA-256 hash while the verifier hashes the content itself, so
		// success shows the token signed a PKCS#1 v1.5 DigestInfo for SHA-256.
		byte[] signature = new CMSSelrarexProvider().calculateSignatureFromHash(null, AlgorithmID.sha256, tokenKey(), hash);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update("content".getBytes());
		assertTrue(verifier.verify(signature));
	}

	@Test
	void cmsProviderDecryptsAWrappedKeyOnTheToken() throws Exception {
		token.makeLogin("1234");
		byte[] aesKey = new byte[16];
		new java.security.SecureRandom().nextBytes(aesKey);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		// The 16 random bytes are wrapped with the certificate's public key, so only the token's
		// private key can unwrap them; the requested algorithm name must come back on the
		// SecretKey.
		SecretKey key = new CMSSelrarexProvider().decryptKey(cipher.doFinal(aesKey), null, tokenKey(), "AES");
		assertArrayEquals(aesKey, key.getEncoded());
		assertEquals("AES", key.getAlgorithm());
	}
}
