package com.elbedex.pknet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class OcspCheckerTest {

	private static final long HOUR = 3600000L;

	@Test
	void certificateStatusOfGoodRevokedAndUnknownResponses() throws Exception {
		X509Certificate issuer = PkiFixture.iaik(PkiFixture.CA_CERT);
		X509Certificate cert = PkiFixture.iaik(PkiFixture.TSA_CERT);
		OcspChecker checker = new OcspChecker(new Certificates(new X509Certificate[] { issuer }), false, true, true, false,
				null, null, 10, null, null, null, null, null);
		Date now = new Date();
		Date revocation = new Date(now.getTime() - HOUR);

		assertEquals(0, checker.getCertificateStatus(response(org.bouncycastle.cert.ocsp.CertificateStatus.GOOD), cert, issuer, now)
				.getCertStatus());
		BasicOCSPResponse revoked = response(new RevokedStatus(revocation, CRLReason.keyCompromise));
		assertEquals(6, checker.getCertificateStatus(revoked, cert, issuer, now).getCertStatus());
		// revoked only after the date asked: good at that date
		assertEquals(0, checker.getCertificateStatus(revoked, cert, issuer, new Date(now.getTime() - 2 * HOUR)).getCertStatus());
		assertEquals(5, checker.getCertificateStatus(response(new UnknownStatus()), cert, issuer, now).getCertStatus());
	}

	// a successful OCSP response of the CA about the TSA certificate
	private static BasicOCSPResponse response(org.bouncycastle.cert.ocsp.CertificateStatus status) throws Exception {
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				PkiFixture.CA_CERT, PkiFixture.TSA_CERT.getSerialNumber());
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(PkiFixture.CA_CERT.getSubject()));
		builder.addResponse(id, status);
		BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(PkiFixture.CA_KEYS.getPrivate()),
				new X509CertificateHolder[] { PkiFixture.CA_CERT }, new Date());
		byte[] encoded = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
		return (BasicOCSPResponse) new OCSPResponse(encoded).getResponse();
	}
}
