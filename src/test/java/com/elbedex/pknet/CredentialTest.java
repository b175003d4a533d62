/*
 * Tests how Credential derives names, fiscal codes, serial number, dates and key usage from its
 * certificate, how it words expiration warnings, and when it asks for a signer PIN or an OTP
 * depending on key type and policy. Every certificate is self-signed by one class-wide key pair,
 * carries serial 4242 and is valid from a day ago, as PkiFixture.certificate builds it.
 */
package com.elbedex.pknet;

import static com.elbedex.pknet.PkiFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;
import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CredentialTest {
	static KeyPair keys;

	@BeforeAll
	static void makeKeys() throws Exception {
		keys = keyPair();
	}

	static Credential credential(String subject, long validFor, RSAPrivateKey key, boolean askCredPin) throws Exception {
		Credential credential = new Credential("id".getBytes(), "label", key, false, askCredPin);
		// Every certificate made here sets only nonRepudiation, which is why the key usage array
		// is expected to have index 1 set.
		credential.setCertificate(certificate(keys, subject, validFor, KeyUsage.nonRepudiation));
		return credential;
	}

	static Credential credential(String subject) throws Exception {
		return credential(subject, 365 * DAY, (RSAPrivateKey) keys.getPrivate(), false);
	}

	@Test
	void namesCodesAndDatesComeFromTheCertificate() throws Exception {
		Credential c = credential("C=IT,O=Elbedex S.p.A.,SERIALNUMBER=TINIT-RSRLWX43Y41X667P,CN=Mario Rossi");
		assertEquals("Mario Rossi", c.getCommonName());
		// The "TINIT-" prefix of the serial number attribute is dropped to leave the bare fiscal
		// code.
		assertEquals("RSRLWX43Y41X667P", c.getFiscalCode());
		assertEquals("Elbedex S.p.A.", c.getOrg());
		assertTrue(c.getIssuedToDN().contains("CN=Mario Rossi"));
		// The certificate is self-signed, so the issuer DN must equal the subject DN.
		assertEquals(c.getIssuedToDN(), c.getIssuedByDN());
		assertEquals("4242", c.getSerialNumber());
		assertTrue(c.getStrDate().before(c.getExpDate()));
		assertTrue(c.getKeyUsage()[1]);
	}

	@Test
	void commonNameFallsBackToSurnameAndGivenNameThenToTheDN() throws Exception {
		// Without CN, the name is SURNAME followed by a space and GIVENNAME, SURNAME alone when
		// there is no given name, and the whole DN when neither exists.
		assertEquals("Rossi Mario", credential("SURNAME=Rossi,GIVENNAME=Mario,C=IT").getCommonName());
		assertEquals("Rossi", credential("SURNAME=Rossi,C=IT").getCommonName());
		assertTrue(credential("O=Elbedex,C=IT").getCommonName().contains("O=Elbedex"));
	}

	@Test
	void fiscalCodeFromCommonNameOrSerialNumberForms() throws Exception {
		// The code is taken from the third slash-separated part of CN, from SERIALNUMBER after an
		// "IT:" prefix, or from SERIALNUMBER as it stands; with no source at all it is empty.
		assertEquals("RSRLWX43Y41X667P", credential("CN=Puxbo/Dzhzh/UJTLFI79W18M349Y/6").getFiscalCode());
		assertEquals("RSRLWX43Y41X667P", credential("SERIALNUMBER=IT:RSRLWX43Y41X667P,CN=Mario Rossi").getFiscalCode());
		assertEquals("12345678", credential("SERIALNUMBER=12345678,CN=Mario Rossi").getFiscalCode());
		assertEquals("", credential("CN=Mario Rossi").getFiscalCode());
	}

	@Test
	void expirationWarningReadsTheBundle() throws Exception {
		// Each validity gets a small margin above the whole amount so the time spent before the
		// check does not round it down: 10 days plus an hour reads as 10 days, and 5 hours plus a
		// minute as 5 hours; 40 days is beyond the 30-day threshold and gives no warning.
		assertEquals("Your certificate expires in 10 days.", credential("CN=A", 10 * DAY + HOUR, null, false).verifyExpiration(30));
		assertEquals("Your certificate expires in 1 day.", credential("CN=A", DAY + HOUR, null, false).verifyExpiration(30));
		assertEquals("Your certificate expires in 5 hours.", credential("CN=A", 5 * HOUR + 60_000, null, false).verifyExpiration(30));
		assertEquals("", credential("CN=A", 40 * DAY, null, false).verifyExpiration(30));

		Credential expired = new Credential("id".getBytes(), "label", null, false);
		long now = System.currentTimeMillis();
		// An already expired certificate gives an empty message but still counts as checked,
		// whereas a threshold of 0 skips the check and leaves the flag false.
		expired.setCertificate(certificate(keys, "CN=A", new java.util.Date(now - 10 * DAY), new java.util.Date(now - DAY), 0));
		assertEquals("", expired.verifyExpiration(30));
		assertTrue(expired.isVerifiedExpiration());

		Credential unchecked = credential("CN=A", HOUR * 5, null, false);
		assertEquals("", unchecked.verifyExpiration(0));
		assertFalse(unchecked.isVerifiedExpiration());
	}

	static RemoteRSAPrivKey remoteKey(int authType) {
		// A remote key with signer PIN "1234" whose authentication type is the value passed in.
		return new RemoteRSAPrivKey("http://localhost/", "session", "user", "1234", "signer", null, 0, authType, 0, null, null);
	}

	static CSCRSAPrivKey cscKey(int policy) {
		return new CSCRSAPrivKey(null, "bearer", "cred", null, policy, true, true, null, "1234");
	}

	@Test
	void remoteKeyAsksForTheSignerPinUntilItIsGiven() throws Exception {
		// The policy is reported only when the credential was built to ask for the PIN; the
		// noPrompt credential reports 0.
		Credential remote = credential("CN=A", DAY * 30, remoteKey(Credential.pinPolicy), true);
		assertEquals(Credential.pinPolicy, remote.getPolicyAuthType());
		assertTrue(remote.askForCredPin());
		// Giving the PIN stores it in the key and returns false, meaning no further prompt;
		// setAskForCredPin(true) turns the prompt back on.
		assertFalse(remote.askForCredPin("5678"));
		assertEquals("5678", ((RemoteRSAPrivKey) remote.getPrivateKey()).getSignerPIN());
		assertFalse(remote.askFor2ndAuth());
		remote.setAskForCredPin(true);
		assertTrue(remote.askForCredPin());

		Credential noPrompt = credential("CN=A", DAY * 30, remoteKey(Credential.pinPolicy), false);
		assertEquals(0, noPrompt.getPolicyAuthType());
		assertFalse(noPrompt.askForCredPin());
	}

	@Test
	void cscKeyAsksForTheOtpOnlyUnderOtpPolicy() throws Exception {
		Credential otp = credential("CN=A", DAY * 30, cscKey(Credential.otpPolicy), true);
		assertEquals(Credential.otpPolicy, otp.getPolicyAuthType());
		assertTrue(otp.askForCredPin());
		assertTrue(otp.askFor2ndAuth());
		// A blank OTP still needs a prompt, while six digits are stored in the key as its OTP.
		assertTrue(otp.askForCredPin("  "));
		assertFalse(otp.askForCredPin("123456"));
		assertEquals("123456", ((CSCRSAPrivKey) otp.getPrivateKey()).getOTP());

		// Under PIN policy the CSC key never prompts, ignores the value given and keeps its OTP
		// null.
		Credential pin = credential("CN=A", DAY * 30, cscKey(Credential.pinPolicy), true);
		assertFalse(pin.askForCredPin());
		assertFalse(pin.askForCredPin("123456"));
		assertNull(((CSCRSAPrivKey) pin.getPrivateKey()).getOTP());
		assertFalse(pin.askFor2ndAuth());
	}
}
