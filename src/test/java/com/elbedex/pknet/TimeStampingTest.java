/*
 * Checks TimeStamping.verifySignerInfos on a BouncyCastle token converted to IAIK classes. A good
 * token must yield the TSA certificate that signed it, and a token with one flipped bit must be
 * refused with error code 1281.
 */
package com.elbedex.pknet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.cms.SignedData;
import iaik.tsa.asn1.TimeStampToken;

import org.junit.jupiter.api.Test;

class TimeStampingTest {

	@Test
	void verifySignerInfosAcceptsGoodSignatureAndRefusesTamperedOne() throws Exception {
		TimeStamping timeStamping = new TimeStamping(true, 60, null, null, null, null, null, null, null, null);
		org.bouncycastle.tsp.TimeStampToken made = PkiFixture.token(PkiFixture.sha256("data".getBytes()));

		SignedData good = PkiFixture.iaik(made).getContent();
		assertEquals(PkiFixture.iaik(PkiFixture.TSA_CERT), timeStamping.verifySignerInfos(good));

		// the last byte of the encoding is the end of the signature value
		byte[] tampered = made.getEncoded();
		// Flipping only the low bit keeps the DER structure decodable, so the refusal comes from
		// the signature check and not from parsing.
		tampered[tampered.length - 1] ^= 1;
		SignedData bad = new TimeStampToken(iaik.asn1.DerCoder.decode(tampered)).getContent();
		assertEquals(1281, assertThrows(PKNetException.class, () -> timeStamping.verifySignerInfos(bad)).getErrorCode());
	}
}
