/*
 * Tests sending a one-time password for credentials whose key is a CSC remote key, against a local
 * CSCService started once for the whole class. The service is built with the PIN "1234" and a
 * self-signed certificate for the fixture key pair. Each test puts the service's bearer into the
 * PKNet "CSCBearer" property, and all properties are cleared afterwards, so a test can remove or
 * replace the bearer without affecting the next one. Failures are checked on both error code and
 * message through assertFails.
 */
package com.elbedex.pknet;

import static com.elbedex.pknet.PkiFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elbedex.CSCClient;
import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;

import cscservice.CSCService;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CSCSendOTPTest {
	static CSCService service;
	static KeyPair keys;

	@BeforeAll
	static void startService() throws Exception {
		keys = keyPair();
		// The certificate names "CN=Mario Rossi", is valid for a year and has no key usage
		// extension (mask 0).
		service = new CSCService(0, "1234", keys.getPrivate(), new Certificate[] { certificate(keys, "CN=Mario Rossi", 365 * DAY, 0) });
	}

	@AfterAll
	static void stopService() {
		service.stop();
	}

	@BeforeEach
	void settings() {
		PKNet.setProperty("CSCBearer", service.getBearer());
	}

	@AfterEach
	void clear() {
		// Clearing the whole map undoes both the bearer set before each test and any override made
		// inside a test.
		PKNet.m_properties.clear();
	}

	static Credential credential(RSAPrivateKey key) {
		// Id and label both come from CSCService.CREDENTIAL_ID, so the service finds the
		// credential; the last argument asks for the credential PIN.
		return new Credential(CSCService.CREDENTIAL_ID.getBytes(), CSCService.CREDENTIAL_ID, key, false, true);
	}

	static Credential cscCredential(int policy) {
		// The key talks to the service's own base URL with its current bearer and the same PIN
		// "1234" the service was built with.
		return credential(new CSCRSAPrivKey(new CSCClient(service.getBaseURL()), service.getBearer(), CSCService.CREDENTIAL_ID,
				null, policy, true, true, null, "1234"));
	}

	static void assertFails(Credential credential, int code, String message) {
		PKNetException e = assertThrows(PKNetException.class, credential::sendOTP);
		assertEquals(code, e.getErrorCode());
		assertEquals(message, e.getMessage());
	}

	@Test
	void otpIsSentForAKeyUnderOnlineOtpPolicy() throws Exception {
		Credential credential = cscCredential(Credential.otpPolicy);
		assertTrue(credential.isSendOTPRequired());
		credential.sendOTP();
		// The service records the OTP it sent, and a successful send must leave exactly six
		// decimal digits there.
		assertTrue(service.getSentOTP().matches("\\d{6}"));
	}

	@Test
	void sendOtpRefusesWhatTheServiceCannotServe() throws Exception {
		// The key checks run in this order: a null key and a PIN-policy key give 275, and a plain
		// RSA key gives 295.
		assertFails(credential(null), 275, "key is null");
		assertFails(credential((RSAPrivateKey) keys.getPrivate()), 295, "Invalid key type");
		assertFails(cscCredential(Credential.pinPolicy), 275, "Invalid key policy");
		// The key still carries the bearer taken from the service, so the only change from the
		// successful OTP case is the missing property.
		PKNet.m_properties.remove("CSCBearer");
		assertFails(cscCredential(Credential.otpPolicy), 275, "CSC session unavailable");
	}

	@Test
	void anExpiredSessionIsReported() {
		// A bearer the service does not know is reported as 257, unlike a missing bearer, which
		// gives 275.
		PKNet.setProperty("CSCBearer", "expired");
		assertFails(cscCredential(Credential.otpPolicy), 257, "Invalid CSC session");
	}
}
