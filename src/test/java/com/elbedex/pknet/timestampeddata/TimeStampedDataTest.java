/*
 * Decodes a TimeStampedData built by BouncyCastle's CMSTimeStampedDataGenerator and checks its
 * URI, meta data, embedded data, token and recomputed hash. It then checks that the object encodes
 * back to the same DER. A second test builds TimeStampAndCRL from a token alone and from a
 * SEQUENCE of token and CRL, and checks that each re-encodes unchanged. PkiFixture supplies the
 * tokens and the CA key that signs the CRL.
 */
package com.elbedex.pknet.timestampeddata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbedex.pknet.PkiFixture;

import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.tsa.asn1.TimeStampToken;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.junit.jupiter.api.Test;

class TimeStampedDataTest {

	@Test
	void decodesDataMetaDataAndTokenAndEncodesBack() throws Exception {
		byte[] data = "Data to be time-stamped".getBytes(StandardCharsets.UTF_8);
		CMSTimeStampedDataGenerator generator = new CMSTimeStampedDataGenerator();
		generator.setDataUri(new URI("file:///data.txt"));
		generator.setMetaData(true, "data.txt", "text/plain");
		DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		// This has to run before the data is written: with hash-protected meta data, the generator
		// feeds the encoded meta data into the calculator here, so the imprint covers the meta
		// data and then the data.
		generator.initialiseMessageImprintDigestCalculator(calculator);
		try (OutputStream out = calculator.getOutputStream()) {
			out.write(data);
		}
		byte[] imprint = calculator.getDigest();
		// generate embeds the data itself, so the decoded object must hold it, not only its URI.
		CMSTimeStampedData made = generator.generate(PkiFixture.token(imprint), data);
		// made.getEncoded() is a ContentInfo; its wrapper is stripped and the content DER-encoded,
		// because TimeStampedData reads and writes only the inner structure.
		byte[] encoded = ContentInfo.getInstance(made.getEncoded()).getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);

		TimeStampedData decoded = new TimeStampedData(new ByteArrayInputStream(encoded), true, null);
		assertEquals("file:///data.txt", decoded.getDataURI());
		assertTrue(decoded.getMetaData().isHashProtected());
		assertArrayEquals(data, decoded.getData());
		// The generator writes one entry, holding the token and no CRL.
		assertEquals(1, decoded.getTimeStampAndCRL().size());
		TimeStampAndCRL entry = (TimeStampAndCRL) decoded.getTimeStampAndCRL().get(0);
		assertArrayEquals(imprint, entry.timeStampToken.getTSTInfo().getMessageImprint().getHashedMessage());
		// the time-stamped hash covers the meta data, then the data
		assertArrayEquals(imprint, decoded.digestData(AlgorithmID.sha256));
		assertArrayEquals(encoded, DerCoder.encode(decoded.toASN1Object()));
	}

	@Test
	void timeStampAndCRLFromTokenWithAndWithoutCRL() throws Exception {
		TimeStampToken token = PkiFixture.iaik(PkiFixture.token(PkiFixture.sha256(new byte[] { 1 })));
		TimeStampAndCRL alone = new TimeStampAndCRL(token);
		assertEquals(AlgorithmID.sha256, alone.getHashAlgorithm());
		// The token-only encoding reads back with no CRL, and re-encoding gives the same bytes, so
		// no empty CRL field is added.
		TimeStampAndCRL read = new TimeStampAndCRL(alone.toASN1Object());
		assertNull(read.crl);
		assertArrayEquals(DerCoder.encode(alone.toASN1Object()), DerCoder.encode(read.toASN1Object()));

		// An empty CRL from the fixture CA is enough, because only its presence and its bytes in
		// the encoding are checked.
		byte[] crl = new X509v2CRLBuilder(PkiFixture.CA_CERT.getSubject(), new Date())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(PkiFixture.CA_KEYS.getPrivate())).getEncoded();
		SEQUENCE withCrl = new SEQUENCE();
		// The token comes first and the CRL second, the order in which TimeStampAndCRL reads the
		// two components.
		withCrl.addComponent(token.toASN1Object());
		withCrl.addComponent(DerCoder.decode(crl));
		TimeStampAndCRL both = new TimeStampAndCRL(withCrl);
		assertNotNull(both.crl);
		assertArrayEquals(DerCoder.encode(withCrl), DerCoder.encode(both.toASN1Object()));
	}
}
