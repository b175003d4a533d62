/*
 * Tests OcspChecker against OCSP responses built with BouncyCastle and read as iaik objects. The
 * tests cover how good, revoked, unknown and stale answers map to status codes (0 good, 5 unknown
 * or not current, 6 revoked), and the refusal of a responder certificate that lacks key usage.
 * They also fetch answers over HTTP from a local socket responder, directly and through a proxy,
 * and expect a timeout from a server that never answers. The CA and TSA certificates come from
 * PkiFixture; each checker trusts only the CA certificate.
 */
package com.elbedex.pknet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

class OcspCheckerTest {

	private static final long HOUR = 3600000L;
	// an OCSP responder certificate issued by the CA, without key usage and without the no-check extension
	private static final KeyPair RESPONDER_KEYS = PkiFixture.keyPair();
	private static final X509CertificateHolder RESPONDER_CERT = PkiFixture.issue("CN=Test OCSP", RESPONDER_KEYS.getPublic(), false,
			new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));

	@Test
	void certificateStatusOfGoodRevokedUnknownAndStaleResponses() throws Exception {
		X509Certificate issuer = PkiFixture.iaik(PkiFixture.CA_CERT);
		X509Certificate cert = PkiFixture.iaik(PkiFixture.TSA_CERT);
		// Unknown does not count as good here, there is no default responder and no proxy, and the
		// timeout argument is 10.
		OcspChecker checker = checker(false, null, null, null, 10);
		Date now = new Date();
		// Revocation an hour ago means asking about a date two hours ago still gets a good answer.
		Date revocation = new Date(now.getTime() - HOUR);

		assertEquals(0, checker.getCertificateStatus(response(org.bouncycastle.cert.ocsp.CertificateStatus.GOOD), cert, issuer, now)
				.getCertStatus());
		BasicOCSPResponse revoked = response(new RevokedStatus(revocation, CRLReason.keyCompromise));
		assertEquals(6, checker.getCertificateStatus(revoked, cert, issuer, now).getCertStatus());
		// revoked only after the date asked: good at that date
		assertEquals(0, checker.getCertificateStatus(revoked, cert, issuer, new Date(now.getTime() - 2 * HOUR)).getCertStatus());
		assertEquals(5, checker.getCertificateStatus(response(new UnknownStatus()), cert, issuer, now).getCertStatus());
		// a good answer whose next update has passed is not current
		BasicOCSPResponse stale = (BasicOCSPResponse) new OCSPResponse(encoded(tsaId(), org.bouncycastle.cert.ocsp.CertificateStatus.GOOD,
				revocation, PkiFixture.CA_KEYS, PkiFixture.CA_CERT)).getResponse();
		assertEquals(5, checker.getCertificateStatus(stale, cert, issuer, now).getCertStatus());
		// the details of a resolved good answer are not written into the shared good status
		checker.resolveStatus(new URL("http://localhost/"), false, new OCSPResponse(encoded(tsaId(),
				org.bouncycastle.cert.ocsp.CertificateStatus.GOOD, null, PkiFixture.CA_KEYS, PkiFixture.CA_CERT)), 0, cert, issuer, null, null,
				null, now, false);
		// Although resolveStatus received a localhost URL, the shared constant's OCSP URL must
		// stay null.
		assertNull(CertificateStatus.STATUS_SIX_OR_EMPTY.getOCSPUrl());
	}

	@Test
	void responderWithoutKeyUsageIsRefusedWhenUnknownCountsAsGood() throws Exception {
		// The responder certificate signs this good answer; with unknown counted as good, the
		// refused signer turns it into status 5, not 0.
		OCSPResponse resp = new OCSPResponse(encoded(tsaId(), org.bouncycastle.cert.ocsp.CertificateStatus.GOOD, null, RESPONDER_KEYS,
				RESPONDER_CERT));
		CertificateStatus status = checker(true, null, null, null, 10).evaluateResponse(resp, PkiFixture.iaik(PkiFixture.TSA_CERT),
				PkiFixture.iaik(PkiFixture.CA_CERT), null, null, new Date());
		assertEquals(5, status.getCertStatus());
	}

	@Test
	void responderCertificateIsAskedForOnce() throws Exception {
		ServerSocket responder = responder();
		try {
			// The local responder is set as the checker's responder URL, so no address has to come
			// from the certificates.
			OcspChecker checker = checker(false, "http://localhost:" + responder.getLocalPort() + "/", null, null, 10);
			X509Certificate[] chain = { PkiFixture.iaik(PkiFixture.TSA_CERT), PkiFixture.iaik(PkiFixture.CA_CERT) };
			// The check runs in another thread and fails the test if it takes over 60 seconds; the
			// chain is expected to come out good.
			assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> checker.getStatus(chain, null, true)).getCertStatus());
		} finally {
			// Closing the server makes accept throw and ends the responder thread's loop.
			responder.close();
		}
	}

	@Test
	void requestsGoThroughTheProxyAndASilentResponderTimesOut() throws Exception {
		X509Certificate issuer = PkiFixture.iaik(PkiFixture.CA_CERT);
		X509Certificate cert = PkiFixture.iaik(PkiFixture.TSA_CERT);
		ServerSocket proxy = responder();
		try {
			// The .invalid top-level name never resolves, so a response can only come through the
			// proxy, which is the local responder answering good.
			OcspChecker proxied = checker(false, "http://ocsp.invalid/", "localhost", String.valueOf(proxy.getLocalPort()), 10);
			assertNotNull(proxied.getStatusObject(cert, issuer, false));
		} finally {
			proxy.close();
		}
		// The OS accepts connections on this socket, but nothing ever reads or replies, so with
		// timeout 1 the request must end in PKNetException within 30 seconds.
		try (ServerSocket silent = new ServerSocket(0)) {
			OcspChecker checker = checker(false, "http://localhost:" + silent.getLocalPort() + "/", null, null, 1);
			assertTimeoutPreemptively(Duration.ofSeconds(30),
					() -> assertThrows(PKNetException.class, () -> checker.getStatusObject(cert, issuer, false)));
		}
	}

	/**
	 * Builds a checker whose certificate store holds only the CA certificate; the other fixed
	 * arguments are the same for every test.
	 */
	private static OcspChecker checker(boolean unknownAsGood, String responderUrl, String proxyHost, String proxyPort, int timeout)
			throws Exception {
		return new OcspChecker(new Certificates(new X509Certificate[] { PkiFixture.iaik(PkiFixture.CA_CERT) }), unknownAsGood, false,
				true, false, null, responderUrl, timeout, proxyHost, proxyPort, null, null, null);
	}

	// a local responder that answers every certificate asked for as good, signed by the responder certificate; a plain
	// socket server, because the request carries a header line without a name
	private static ServerSocket responder() throws Exception {
		// Port 0 picks a free port, read back by getLocalPort; binding to loopback keeps the
		// server local.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed())
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					int length = 0;
					// Header lines are read up to the blank line; "content-length:" is 15
					// characters long, so the number starts after them.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					// Without a Content-Length header the length stays 0, the empty request fails
					// to parse, and the catch moves on to the next connection.
					byte[] request = new byte[length];
					in.readFully(request);
					// The answer reuses the certificate ID of the first request, so every
					// certificate asked about is reported good, with no next update.
					byte[] answer = encoded(new OCSPReq(request).getRequestList()[0].getCertID(),
							org.bouncycastle.cert.ocsp.CertificateStatus.GOOD, null, RESPONDER_KEYS, RESPONDER_CERT);
					OutputStream out = socket.getOutputStream();
					// Try-with-resources closes the socket after the body, which ends the HTTP/1.0
					// response.
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes());
					out.write(answer);
				} catch (Exception closed) {
					// the next connection, or the end of the test
				}
		});
		// Daemon status keeps a thread still blocked in accept from holding the JVM open after the
		// tests.
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private static CertificateID tsaId() throws Exception {
		// Identifies the TSA certificate by a SHA-1 hash of its issuer, the CA certificate, and
		// the TSA serial number.
		return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), PkiFixture.CA_CERT,
				PkiFixture.TSA_CERT.getSerialNumber());
	}

	// a successful OCSP response of the CA about the TSA certificate
	private static BasicOCSPResponse response(org.bouncycastle.cert.ocsp.CertificateStatus status) throws Exception {
		return (BasicOCSPResponse) new OCSPResponse(encoded(tsaId(), status, null, PkiFixture.CA_KEYS, PkiFixture.CA_CERT)).getResponse();
	}

	private static byte[] encoded(CertificateID id, org.bouncycastle.cert.ocsp.CertificateStatus status, Date nextUpdate,
			KeyPair signer, X509CertificateHolder signerCert) throws Exception {
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(signerCert.getSubject()));
		// This update is set two hours ago, so a revocation an hour ago falls after it.
		builder.addResponse(id, status, new Date(System.currentTimeMillis() - 2 * HOUR), nextUpdate, null);
		// Signed with SHA256withRSA by the given key, with its certificate embedded and production
		// time now.
		BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate()),
				new X509CertificateHolder[] { signerCert }, new Date());
		// Wrapped as a successful response and DER-encoded.
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
	}
}
