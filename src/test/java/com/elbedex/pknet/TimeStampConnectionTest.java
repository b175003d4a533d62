/*
 * Checks TimeStampConnection.parseResponse through an HttpTimeStampClient built for a local URL.
 * It must accept both a full time-stamp response and a bare token, and it must give a response
 * without a token for a rejection. Bytes that are neither must fail with error code 1282.
 */
package com.elbedex.pknet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.request.TimeStampClientManager;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.junit.jupiter.api.Test;

class TimeStampConnectionTest {

	@Test
	void parseResponseReadsFullResponsesAndBareTokens() throws Exception {
		byte[] hash = PkiFixture.sha256("data".getBytes());
		// BouncyCastle builds the responses; TSPAlgorithms.ALLOWED lets the generator accept the
		// SHA-256 request, issued here with serial number 1.
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(PkiFixture.tokenGenerator(), TSPAlgorithms.ALLOWED);
		TimeStampResponse granted = generator.generate(PkiFixture.request(hash), BigInteger.ONE, new Date());
		TimeStampConnection connection = new HttpTimeStampClient("http://localhost/tsa", null, null);
		TimeStampClientManager manager = new TimeStampClientManager();

		TimeStampResp full = connection.parseResponse(manager, granted.getEncoded());
		assertArrayEquals(hash, full.getTimeStampToken().getTSTInfo().getMessageImprint().getHashedMessage());
		// The bare token lacks the status wrapper, yet parseResponse still returns a TimeStampResp
		// that carries it with the same hashed message.
		TimeStampResp bare = connection.parseResponse(manager, granted.getTimeStampToken().getEncoded());
		assertArrayEquals(hash, bare.getTimeStampToken().getTSTInfo().getMessageImprint().getHashedMessage());

		// A badAlg rejection has a status but no token, and parseResponse returns it instead of
		// throwing.
		TimeStampResponse rejected = generator.generateRejectedResponse(new org.bouncycastle.tsp.TSPValidationException("no", PKIFailureInfo.badAlg));
		assertNull(connection.parseResponse(manager, rejected.getEncoded()).getTimeStampToken());
		assertEquals(1282, assertThrows(PKNetException.class, () -> connection.parseResponse(manager, new byte[] { 1, 2, 3 }))
				.getErrorCode());
	}
}
