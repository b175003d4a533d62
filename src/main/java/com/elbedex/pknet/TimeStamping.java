package com.elbedex.pknet;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SignedData;
import iaik.tsa.TsaCodingException;
import iaik.tsa.asn1.MessageImprint;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.asn1.TimeStampToken;
import iaik.tsa.request.TimeStampClientManager;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.security.SignatureException;
import java.util.Date;

/**
 * Gets RFC 3161 time stamps from a time-stamp authority and checks them: the token's signature, the chain
 * of the TSA certificate up to a trusted certificate, and its revocation status.
 */
public class TimeStamping
{
	protected PathValidator pathValidator;
	protected RevocationChecker revocationChecker;
	private boolean certReq;
	private Certificates trustedCertificates;
	private CRLStatusVerifier crlStatusVerifier;
	private String policy;
	/** The connection to the TSA, null when no TSA address was given. */
	private TimeStampConnection connection;

	/**
	 * @param certReq whether the TSA is asked to put its certificate into the tokens
	 * @param timeout the time allowed for the TSA to answer, in seconds
	 * @param trustedCertificates the certificates the TSA certificate's chain must lead to
	 * @param pathValidator validates the TSA certificate's chain, or null
	 * @param revocationChecker checks the TSA certificate's revocation status, or null
	 * @param crlStatusVerifier gets and checks the CRL of the TSA certificate, or null
	 * @param url the address of the TSA, or null when no time stamp is asked for
	 * @param path the path on the TSA host (see TimeStampConnection)
	 * @param port the port of the TSA, or null for the default
	 * @param policy the policy OID the TSA is asked to time-stamp under, or null for the TSA's default
	 * @throws PKNetException when the TSA address cannot be used
	 */
	protected TimeStamping(boolean certReq, int timeout, Certificates trustedCertificates, PathValidator pathValidator,
	                       RevocationChecker revocationChecker, CRLStatusVerifier crlStatusVerifier, String url, String path,
	                       String port, String policy) throws PKNetException {
		this.certReq = certReq;
		this.trustedCertificates = trustedCertificates;
		this.pathValidator = pathValidator;
		this.revocationChecker = revocationChecker;
		this.crlStatusVerifier = crlStatusVerifier;
		this.policy = policy;
		if (url != null && url.length() > 0) {
			connection = TimeStampConnection.getConnection(url, path, port);
			connection.timeout = timeout * 1000;
		}
	}

	public PathValidator getPathValidator() {
		return pathValidator;
	}

	public CRLStatusVerifier getCRLStatusVerifier() {
		return crlStatusVerifier;
	}

	public Certificates getTrustedCertificates() {
		return trustedCertificates;
	}

	/**
	 * Asks the TSA for a time stamp of a hash.
	 *
	 * @param hashAlg the algorithm of the hash
	 * @param hash the hash of the data
	 * @param credential the requester's credential; an RFC 3161 request is not signed, so it is not used
	 * @param policy the policy OID to ask for, or null for the one this object was made with
	 * @return the token, checked to be for this hash
	 */
	public TimeStampToken generateTimeStampFromHash(AlgorithmID hashAlg, byte[] hash, Credential credential, String policy)
	    throws PKNetException {
		if (connection == null)
			throw new PKNetException(1282, "No time-stamp authority address");
		TimeStampReq request = new TimeStampReq(new MessageImprint(hashAlg, hash));
		request.setCertReq(certReq);
		String requestPolicy = policy != null ? policy : this.policy;
		if (requestPolicy != null && requestPolicy.length() > 0)
			request.setTSAPolicyID(new ObjectID(requestPolicy));
		PKNet.trace("Asking a time stamp for " + request.getMessageImprint());
		TimeStampResp response = connection.sendAndReceiveData(new TimeStampClientManager(), request, null);
		TimeStampToken token = response.getTimeStampToken();
		if (token == null)
			throw new PKNetException(1285, "Time stamp not granted: " + response.getPKIStatusInfo());
		try {
			if (!token.getTSTInfo().getMessageImprint().equals(request.getMessageImprint()))
				throw new PKNetException(1284, "The time stamp is not for the hash asked");
		}
		catch (TsaCodingException e) {
			throw new PKNetException(1282, "Bad time-stamp token: " + e.getMessage());
		}
		return token;
	}

	/**
	 * Verifies the signature of every signer info of a SignedData (the token of a time stamp).
	 *
	 * @return the certificate of the first signer
	 * @throws PKNetException 1281 when a signature does not verify
	 */
	public X509Certificate verifySignerInfos(SignedData signedData) throws PKNetException {
		X509Certificate signer = null;
		int count = signedData.getSignerInfos().length;
		try {
			for (int i = 0; i < count; i++) {
				X509Certificate cert = signedData.verify(i);
				if (i == 0)
					signer = cert;
			}
		}
		catch (SignatureException e) {
			throw new PKNetException(1281, "Time-stamp signature not valid: " + e.getMessage());
		}
		if (signer == null)
			throw new PKNetException(1281, "The time stamp has no signer");
		return signer;
	}

	/**
	 * Checks a time-stamp token: its signature, that it is for the digest, and the TSA certificate's chain and
	 * revocation status at the date (against the CRL when one is given, else with the revocation checker).
	 * A failed check is reported in the returned TimeStamp's error code and message.
	 *
	 * @param date the date the TSA certificate is checked at, or null for the time of the time stamp
	 * @param digest the digest the token must be for, or null for no such check
	 * @param token the token
	 * @param policy the policy OID the token must have been made under, or null for any
	 * @param crl the CRL of the TSA certificate, or null
	 */
	public TimeStamp getTimeStampInfo(Date date, byte[] digest, TimeStampToken token, String policy, X509CRL crl) {
		TimeStamp timestamp = new TimeStamp();
		try {
			SignedData signedData = token.getContent();
			TSTInfo tstInfo = token.getTSTInfo();
			X509Certificate cert = verifySignerInfos(signedData);
			timestamp.setSerialNumber(tstInfo.getSerialNumber().toString());
			timestamp.setGenTime(tstInfo.getGenTime());
			timestamp.setPolicyId(tstInfo.getTSAPolicyID().getID());
			MessageImprint imprint = tstInfo.getMessageImprint();
			if (digest != null && !imprint.equals(new MessageImprint(imprint.getHashAlgorithm(), digest)))
				throw new PKNetException(1284, "The time stamp is not for the data");
			if (policy != null && !policy.equals(tstInfo.getTSAPolicyID().getID()))
				throw new PKNetException(1284, "The time stamp is not under policy " + policy);
			if (date == null)
				date = tstInfo.getGenTime();
			int verificationMode = 0;
			int certStatus = 0;
			String certStatusInfo = "";
			if (pathValidator != null) {
				Chain chain = pathValidator.validate(2, trustedCertificates, signedData.getX509Certificates(), null, null, cert, date, true);
				X509Certificate[] certs = chain.getChain();
				if (chain.getCertStatus() != 0) {
					certStatus = chain.getCertStatus();
					certStatusInfo = chain.getCertStatusInfo();
				}
				else if (crl != null) {
					// verification mode 1: by CRL
					CRLStatusVerifier.checkCRL(crl, cert, certs.length > 1 ? certs[1] : cert, date);
					verificationMode = 1;
				}
				else if (revocationChecker != null) {
					CertificateStatus status = revocationChecker.getStatus(certs, date, true);
					verificationMode = status.getVerificationMode();
					certStatus = status.getCertStatus();
					certStatusInfo = status.getCertStatusInfo();
				}
			}
			timestamp.setSigner(new Signer(0, null, cert, verificationMode, certStatus, certStatusInfo, null, null, null, null, null,
			    null, null, null, null, null, 0, null, null, 0, null, 0, null, null, null));
		}
		catch (PKNetException e) {
			PKNet.errorTrace(e.getMessage());
			timestamp.setErrorCode(e.getErrorCode());
			timestamp.setErrorMessage(e.getMessage());
		}
		catch (Exception e) {
			PKNet.errorTrace(e.getMessage());
			timestamp.setErrorCode(1281);
			timestamp.setErrorMessage(e.getMessage());
		}
		return timestamp;
	}
}
