/*
 * Tests Filter's static selections over Credential arrays: by key usage, by validity period, by
 * latest expiry and by fiscal code. Each test expects the matches in input order, null entries
 * left out, and null rather than an empty array when nothing matches. Credentials share one
 * self-signed key pair and are valid from a day ago for 30 days, with the key usage mask given.
 */
package com.elbedex.pknet;

import static com.elbedex.pknet.PkiFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FilterTest {
	static KeyPair keys;
	static Credential signing, nonRepudiation, encipherment;

	static Credential credential(String subject, long validFor, int keyUsage) throws Exception {
		Credential credential = new Credential(subject.getBytes(), subject, null, false);
		credential.setCertificate(certificate(keys, subject, validFor, keyUsage));
		return credential;
	}

	@BeforeAll
	static void makeCredentials() throws Exception {
		keys = keyPair();
		signing = credential("CN=signing", 30 * DAY, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		nonRepudiation = credential("CN=nonRepudiation,SERIALNUMBER=IT:RSSMRA80A01H501U", 30 * DAY, KeyUsage.nonRepudiation);
		encipherment = credential("CN=encipherment", 30 * DAY, KeyUsage.keyEncipherment);
	}

	@Test
	void keyUsageRules() {
		Credential[] all = { signing, nonRepudiation, encipherment, null };
		// The digital-signature filter keeps only the credential with nonRepudiation alone, and
		// the non-repudiation filter keeps only the one with both bits.
		assertArrayEquals(new Credential[] { nonRepudiation }, Filter.filterByDigitalSignatureUsage(all));
		assertArrayEquals(new Credential[] { signing }, Filter.filterByNonRepudiationUsage(all));
		assertArrayEquals(new Credential[] { encipherment }, Filter.filterByEnciphermentUsage(all));
		assertNull(Filter.filterByNonRepudiationUsage(new Credential[] { encipherment }));
		// Empty input also gives null, not an empty array.
		assertNull(Filter.filterByEnciphermentUsage(new Credential[0]));
	}

	@Test
	void validityDropsExpiredAndNotYetValidCertificates() throws Exception {
		long now = System.currentTimeMillis();
		Credential expired = new Credential("x".getBytes(), "expired", null, false);
		// One certificate ended a day ago and the other starts tomorrow; both fall outside the
		// validity filter at the current time.
		expired.setCertificate(certificate(keys, "CN=expired", new Date(now - 2 * DAY), new Date(now - DAY), 0));
		Credential future = new Credential("x".getBytes(), "future", null, false);
		future.setCertificate(certificate(keys, "CN=future", new Date(now + DAY), new Date(now + 2 * DAY), 0));
		assertArrayEquals(new Credential[] { signing }, Filter.filterByValidity(new Credential[] { expired, signing, future }));
		assertNull(Filter.filterByValidity(new Credential[] { expired }));

		// A credential holding a CSC key passes the validity filter even though it carries the
		// expired certificate.
		Credential cscValid = new Credential("x".getBytes(), "csc", CredentialTest.cscKey(0), false);
		cscValid.setCertificate(expired.getCertificate());
		assertArrayEquals(new Credential[] { cscValid }, Filter.filterByValidity(new Credential[] { cscValid }));
	}

	@Test
	void latestExpiryPerDayIsKept() throws Exception {
		Credential later = credential("CN=later", 60 * DAY, 0);
		// These expire a second apart around 60 days out and are both kept, while signing, at 30
		// days, is dropped whichever position it has.
		Credential sameDayAsLater = credential("CN=same", 60 * DAY + 1000, 0);
		assertArrayEquals(new Credential[] { later, sameDayAsLater },
				Filter.keepLatestExpiringPerDate(new Credential[] { signing, later, sameDayAsLater }));
		assertArrayEquals(new Credential[] { later }, Filter.keepLatestExpiringPerDate(new Credential[] { later, signing }));
	}

	@Test
	void fiscalCodeMatchesIgnoringCase() {
		Credential[] all = { signing, nonRepudiation };
		// The lower-case code matches the SERIALNUMBER=IT:RSSMRA80A01H501U credential; an unknown
		// code yields null.
		assertArrayEquals(new Credential[] { nonRepudiation }, Filter.filterByFiscalCode(all, "rsgijz39e32l102q"));
		assertNull(Filter.filterByFiscalCode(all, "XXXXXX80A01H501U"));
	}
}
