/*
 * Stand-in for IAIK-XAdES iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl: the XAdES view of an
 * RFC 3161 token (iaik.tsa.asn1.TimeStampToken), validated with BouncyCastle's tsp.TimeStampToken: the TSA
 * signature, the ESS signing-certificate reference to the TSA certificate, that certificate's validity at
 * the time stamp and its critical timeStamping extended key usage.
 */
package iaik.xml.crypto.xades.timestamp.impl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;

import iaik.tsa.TsaCodingException;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

public class TSPTimeStampTokenImpl implements TimeStampToken {

	private final iaik.tsa.asn1.TimeStampToken token;
	private final org.bouncycastle.tsp.TimeStampToken tspToken;

	/** The XAdES view of this token; it must be a well-formed RFC 3161 token with one signer. */
	public TSPTimeStampTokenImpl(iaik.tsa.asn1.TimeStampToken token) throws TsaCodingException {
		this.token = token;
		try {
			tspToken = new org.bouncycastle.tsp.TimeStampToken(token.getContent().toCMSSignedData());
		} catch (TSPException | IOException | RuntimeException e) {
			throw new TsaCodingException("not an RFC 3161 time-stamp token: " + e.getMessage());
		}
	}

	/** The RFC 3161 token. */
	public iaik.tsa.asn1.TimeStampToken getTimeStampToken() {
		return token;
	}

	/**
	 * True if the token verifies with this TSA certificate, false if it does not (wrong certificate, bad
	 * signature, certificate not valid at the time stamp or not for time-stamping).
	 */
	@Override
	public boolean validateSignature(X509Certificate tsaCertificate) throws SignatureException {
		try {
			tspToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
			return true;
		} catch (TSPValidationException e) {
			return false;
		} catch (TSPException | OperatorCreationException e) {
			throw new SignatureException("cannot validate the time-stamp token: " + e.getMessage(), e);
		}
	}

	/** The certificate in the token that its signer identifier names, null if it is not included. */
	@Override
	public X509Certificate getTSACertificate() {
		for (iaik.x509.X509Certificate certificate : token.getContent().getX509Certificates()) {
			try {
				if (tspToken.getSID().match(new JcaX509CertificateHolder(certificate))) {
					return certificate;
				}
			} catch (CertificateEncodingException e) {
				// cannot be the signer's
			}
		}
		return null;
	}

	@Override
	public BigInteger getSerialNumber() {
		return tspToken.getTimeStampInfo().getSerialNumber();
	}

	@Override
	public Date getTime() {
		return tspToken.getTimeStampInfo().getGenTime();
	}
}
