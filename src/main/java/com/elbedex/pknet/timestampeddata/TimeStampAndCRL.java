/*
 * Pairs a time-stamp token with an optional CRL and converts that pair to and from an ASN.1
 * SEQUENCE whose component 0 is the token and component 1, when present, the CRL. refresh either
 * fetches a CRL for the token through getTimeStampCRL or asks the TimeStamping service for
 * TimeStamp info built from the token and CRL, which getTimeStamp then returns. getTimeStampCRL
 * checks the token's content type, verifies its signer, validates the signer's chain, fetches the
 * status CRL and compares the message imprint with a supplied digest.
 */
package com.elbedex.pknet.timestampeddata;

import com.elbedex.pknet.CRLStatusVerifier;
import com.elbedex.pknet.Chain;
import com.elbedex.pknet.PKNetException;
import com.elbedex.pknet.PathValidator;
import com.elbedex.pknet.Signer;
import com.elbedex.pknet.TimeStamp;
import com.elbedex.pknet.TimeStamping;

import iaik.asn1.ASN1Object;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SignedData;
import iaik.tsa.TsaCodingException;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

public class TimeStampAndCRL
{
	protected TimeStampToken timeStampToken;

	protected X509CRL crl;

	protected TimeStamp timeStamp;

	public TimeStampAndCRL(ASN1Object obj) throws PKNetException
	{
		parse(obj);
	}

	/**
	 * Leaves crl and timeStamp null; a refresh with preferCrl fills crl, and a later refresh
	 * without it fills timeStamp.
	 */
	public TimeStampAndCRL(TimeStampToken tst)
	{
		timeStampToken = tst;
	}

	void parse(ASN1Object obj) throws PKNetException
	{
		try
		{
			timeStampToken = new TimeStampToken(obj.getComponentAt(0));
		}
		catch (Exception ex)
		{
			throw new PKNetException(774, messages[6] + ex.getMessage());
		}

		try
		{
			// Any component count other than 2 leaves crl untouched, so a one-element sequence
			// yields a token with no CRL. A failing CRL decode is reported with a different
			// message from a failing token decode.
			if (obj.countComponents() == 2)
				crl = new X509CRL(obj.getComponentAt(1));
		}
		catch (Exception ex)
		{
			throw new PKNetException(774, messages[7] + ex.getMessage());
		}
	}

	ASN1Object toASN1Object() throws PKNetException
	{
		SEQUENCE result = new SEQUENCE();

		try
		{
			result.addComponent(timeStampToken.toASN1Object());
		}
		catch (iaik.cms.CMSException ex)
		{
			throw new PKNetException(774, messages[0] + ex.getMessage());
		}

		// A null crl is left out, giving a one-component sequence that parse reads back with no
		// CRL.
		if (crl != null)
			result.addComponent(crl.toASN1Object());

		return result;
	}

	AlgorithmID getHashAlgorithm() throws PKNetException
	{
		if (timeStampToken == null)
			throw new PKNetException(774, messages[3]);

		TSTInfo tstInfo = null;
		try
		{
			tstInfo = timeStampToken.getTSTInfo();
		}
		catch (TsaCodingException ex)
		{
			throw new PKNetException(774, messages[4] + ex.getMessage());
		}
		if (tstInfo == null)
			throw new PKNetException(774, messages[5]);

		return tstInfo.getMessageImprint().getHashAlgorithm();
	}

	void refresh(TimeStamping timeStamping, byte[] digest, boolean ltv, boolean preferCrl) throws PKNetException
	{
		// With preferCrl only crl is replaced and timeStamp keeps its old value. Otherwise, when
		// ltv is set, a CRL must already be held before the time-stamp info is built.
		if (preferCrl)
		{
			if (timeStampToken == null)
				throw new PKNetException(277, messages[1]);
			crl = getTimeStampCRL(timeStamping, digest, timeStampToken, new java.util.Date());
			return;
		}
		else if (ltv && crl == null)
			throw new PKNetException(774, messages[2]);

		timeStamp = timeStamping.getTimeStampInfo(null, digest, timeStampToken, null, crl);
	}

	public X509CRL getTimeStampCRL(TimeStamping timeStamping, byte[] digest, TimeStampToken tst, java.util.Date date)
																									   throws PKNetException
	{
		SignedData signedData = (SignedData)tst.getContent();
		// Content that is not TSTInfo is rejected before any signer or chain work is done.
		if (!signedData.getEncapsulatedContentType().equals(TSTInfo.id_ct_TSTInfo))
			throw new PKNetException(1282, messages[10]);

		TSTInfo tstInfo = null;
		try
		{
			tstInfo = tst.getTSTInfo();
		}
		catch (TsaCodingException ex)
		{
			throw new PKNetException(1282, messages[13] + ex.getMessage());
		}

		X509Certificate signingCert = timeStamping.verifySignerInfos(signedData);

		PathValidator pathValidator = timeStamping.getPathValidator();
		if(pathValidator == null)
			throw new PKNetException(276, messages[9]);

		CRLStatusVerifier crlStatusVerifier = timeStamping.getCRLStatusVerifier();
		if(crlStatusVerifier == null)
			throw new PKNetException(276, messages[12]);

		// Validates, at the given date, a path from the trusted certificates through the
		// certificates carried in the SignedData to the certificate returned by verifySignerInfos.
		Chain chain = pathValidator.validate(
						2,
						timeStamping.getTrustedCertificates(),
						signedData.getX509Certificates(),
						null,
						null,
						signingCert,
						date,
						true);
		// Any non-zero status aborts, with the text from Signer.getStatusDesc appended to the
		// message.
		if(chain.getCertStatus() != 0)
			throw new PKNetException(774, messages[11]
			        + Signer.getStatusDesc(chain.getCertStatus()));

		X509CRL crl = crlStatusVerifier.getStatusCRL(chain.getChain(), date, true);

		MessageImprint messageImprint = null;

		// A null digest skips the imprint check. Otherwise the digest is wrapped with the token's
		// own hash algorithm, so only the hash bytes can differ. The CRL has already been fetched,
		// yet a mismatch still throws.
		if (digest != null)
		{
			messageImprint = new MessageImprint(tstInfo.getMessageImprint().getHashAlgorithm(), digest);

			if (!messageImprint.equals(tstInfo.getMessageImprint()))
				throw new PKNetException(1284, messages[8]);
		}

		return crl;
	}

	public TimeStamp getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Error texts indexed by the throw sites above, each built once when the class is initialised.
	 */
	private static final String messages[] =
	{
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};

	// Restores an XOR-obfuscated string using a five-value repeating key.
	private static String decode(String encoded)
	{
		char[] buffer = encoded.toCharArray();
		for (int counter = 0; counter < buffer.length; counter++)
		{
			// Cycles five XOR values by index, so index 5 gives 5 % 5 = 0 and uses 0x27.
			switch(counter % 5)
			{
				case 0: buffer[counter] ^= 0x27; break;
				case 1: buffer[counter] ^= 0x5b; break;
				case 2: buffer[counter] ^= 0x2d; break;
				case 3: buffer[counter] ^= 0x2f; break;
				default: buffer[counter] ^= 0x14; break;
			}
		}
		// Interning returns the pooled instance, so equal results share one object.
		return new String(buffer).intern();
	}
}
