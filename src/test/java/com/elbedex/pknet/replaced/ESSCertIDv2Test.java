/*
 * Checks that ESSCertIDv2 encodes to the same DER as BouncyCastle's class and that decoding and
 * re-encoding keeps the bytes unchanged. The cases are SHA-256 left out as the default, SHA-256
 * written explicitly with or without NULL parameters, and SHA-512. reencode is the round trip each
 * case goes through: decode the DER, build an ESSCertIDv2 from it, then encode it again.
 */
package com.elbedex.pknet.replaced;

import static org.junit.jupiter.api.Assertions.*;

import com.elbedex.pknet.PkiFixture;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class ESSCertIDv2Test {

	static byte[] reencode(byte[] der) throws Exception {
		return DerCoder.encode(new ESSCertIDv2(DerCoder.decode(der)).toASN1Object());
	}

	@Test
	void encodingKeepsTheHashAlgorithmAsItWasWritten() throws Exception {
		X509Certificate cert = PkiFixture.iaik(PkiFixture.TSA_CERT);
		byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());

		// the SHA-256 default is left out, as BouncyCastle writes it
		byte[] byDefault = DerCoder.encode(new ESSCertIDv2(cert, false).toASN1Object());
		assertArrayEquals(new org.bouncycastle.asn1.ess.ESSCertIDv2(certHash).getEncoded(), byDefault);
		assertArrayEquals(byDefault, reencode(byDefault));

		// an explicit SHA-256, with or without NULL parameters, stays explicit
		for (AlgorithmIdentifier sha256 : new AlgorithmIdentifier[] {
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256) }) {
			byte[] explicit = new org.bouncycastle.asn1.ess.ESSCertIDv2(sha256, certHash).getEncoded();
			// The two inputs differ only in the NULL parameters, so passing both shows that
			// re-encoding keeps the parameters as they were read.
			assertArrayEquals(explicit, reencode(explicit));
		}

		ESSCertIDv2 sha512 = new ESSCertIDv2(AlgorithmID.sha512, cert, false);
		// The certificate hash follows the named algorithm: SHA-512 over the certificate's DER
		// encoding.
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(cert.getEncoded()), sha512.getCertHash());
		byte[] encoded = DerCoder.encode(sha512.toASN1Object());
		// A non-default algorithm has to be written out, so the decoded value names SHA-512 rather
		// than falling back to SHA-256.
		assertEquals(AlgorithmID.sha512, new ESSCertIDv2(DerCoder.decode(encoded)).getHashAlgorithm());
		assertArrayEquals(encoded, reencode(encoded));
	}
}
