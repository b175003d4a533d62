/*
 * Checks X.509 certificates for revocation over OCSP and turns each answer into a
 * CertificateStatus. When a certificate's result has status 5, it is handed to fallbackChecker if
 * one is set and unknownAsGood is false. A request is built from SHA-1 CertIDs and posted over
 * HTTP, either to the configured responder or to the OCSP locations in the certificate's Authority
 * Information Access extension. The reply is parsed, its basic response extracted and the single
 * response for the certificate picked out. The responder's signing certificate is then chained to
 * a trusted certificate and may itself be checked, either through a response nested in the nonce
 * extension or through a fresh query. Every message comes from one table decoded at class load, so
 * all methods depend on its index order.
 */
package com.elbedex.pknet;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistPointsSyntax;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;

import it.selrarex.util.HexString;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Only the constructor writes instance fields; every request, response and result lives in locals,
 * so one checker carries no state from one check to the next.
 */
class OcspChecker extends RevocationChecker {
	/**
	 * Hash for every CertID, both when building requests and when matching single responses; the
	 * two must agree or getSingleResponse finds no entry.
	 */
	private static final AlgorithmID hashAlgorithm;
	/**
	 * Used only when a signing key is passed to buildRequest or buildChainRequest.
	 */
	private static final AlgorithmID signatureAlgorithm;
	/**
	 * Passed only to the sign call in buildChainRequest; buildRequest signs without naming a
	 * provider.
	 */
	private String providerName;
	/**
	 * Null means no fixed responder, so each certificate's own Authority Information Access
	 * locations are tried instead.
	 */
	private URL responderUrl;
	/**
	 * Applied to both the connect and the read phase of every post; the constructor overwrites
	 * this default from a value in seconds.
	 */
	private int timeoutMillis = 60000;
	/**
	 * When true, results with status 5 are not passed to fallbackChecker, collectSigningCerts
	 * demands extra key usage and policy checks on the signer, and resolveStatus skips its CRL
	 * distribution point shortcut.
	 */
	private boolean unknownAsGood = false;
	/**
	 * Together with useNonce being false, this makes getStatus send one request for the whole
	 * chain instead of one per certificate.
	 */
	private boolean useSignerCheck = true;
	/**
	 * Allows evaluateResponse and resolveStatus to look for a response to the signer's certificate
	 * inside the nonce extension before sending a new query.
	 */
	private boolean verifyResponderCert = true;
	private String proxyHost;
	/**
	 * Kept as text and run through Integer.parseInt on every post, so a non-numeric port makes
	 * each post fail with code 1044.
	 */
	private String proxyPort;
	private String keyStorePath;
	private String keyStoreType;
	private String keyStorePassword;
	/**
	 * When true, getStatus queries only the first certificate of the chain and never uses the
	 * chain-wide request.
	 */
	private boolean useNonce = false;
	private boolean dumpResponses = false;
	/**
	 * Joined directly in front of the serial number when dump files are named, so it needs its own
	 * trailing separator.
	 */
	private String dumpDirectory = null;
	/**
	 * Built from table entry 87; a signer passes the extra policy check only if one of its policy
	 * identifiers equals it.
	 */
	private static final ObjectID anyPolicyOid;
	/**
	 * Built from table entry 86; unwrapResponse reads the extension with this identifier from a
	 * basic response.
	 */
	private static final ObjectID nonceOid;
	/**
	 * Messages are fetched by fixed positions such as strings[25], so the order of the decoded
	 * table must not change.
	 */
	private static final String strings[];
	static {
		// encoded message table, decoded once when the class is loaded
		String encoded[] = {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		// The loop runs over this array's length of 88, so the encoded table needs at least that
		// many entries.
		String as[] = new String[88];
		for (int index = 0; index < as.length; index++)
			as[index] = decode(encoded[index]);
		strings = as;
		hashAlgorithm = AlgorithmID.sha1;
		signatureAlgorithm = AlgorithmID.sha1WithRSAEncryption;
		// Both identifiers are read from strings, so they must be built after the assignment
		// above.
		anyPolicyOid = new ObjectID(strings[87]);
		nonceOid = new ObjectID(strings[86]);
	}
	/**
	 * Each character is XORed with a key chosen by its position modulo 5: positions 0 and 5 use
	 * 104, positions 1 and 6 use 76, and so on through the five keys. Length is preserved, and XOR
	 * is its own inverse, so running the result through again gives back the input. Interning
	 * makes equal decoded texts share one instance.
	 */
	private static String decode(String value) {
		char chars[] = value.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
				case 0:
					key = 104;
					break;

				case 1:
					key = 76;
					break;

				case 2:
					key = 69;
					break;

				case 3:
					key = 92;
					break;

				default:
					key = 109;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}
	/**
	 * Stores the configuration and turns the responder text into a URL. Malformed responder text
	 * fails at construction with code 1040, not at the first check.
	 */
	protected OcspChecker(Certificates certificates, boolean unknownAsGood, boolean useSignerCheck, boolean verifyResponderCert,
	                      boolean useNonce, String providerName, String responderUrl, int timeoutSeconds, String proxyHost,
	                      String proxyPort, String keyStorePath, String keyStoreType, String keyStorePassword)
	    throws PKNetException {
		this.trustedCertificates = certificates;
		this.providerName = providerName;
		this.unknownAsGood = unknownAsGood;
		this.useSignerCheck = useSignerCheck;
		this.verifyResponderCert = verifyResponderCert;
		this.useNonce = useNonce;
		// Seconds become milliseconds, for example 30 becomes 30000; 0 gives 0, which
		// URLConnection treats as no timeout.
		timeoutMillis = timeoutSeconds * 1000;
		try {
			// Null or empty text leaves responderUrl null, which switches every query to
			// per-certificate AIA lookup.
			if (responderUrl != null && responderUrl.length() > 0)
				this.responderUrl = new URL(responderUrl);
			else
				this.responderUrl = null;
		}
		catch (MalformedURLException nevermind) {
			throw new PKNetException(1040, (new StringBuilder()).append(strings[54]).append(nevermind.getMessage())
			    .toString());
		}
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		// A proxy host given without a port falls back to a port taken from the message table.
		if (this.proxyHost != null && this.proxyHost.length() > 0 && (this.proxyPort == null || this.proxyPort.length() == 0))
			this.proxyPort = strings[53];
		this.keyStorePath = keyStorePath;
		this.keyStoreType = keyStoreType;
		this.keyStorePassword = keyStorePassword;
	}
	/**
	 * Unpacks the chain's certificate array and delegates to the array overload, so both follow
	 * the same rules.
	 */
	@Override
	public CertificateStatus getStatus(Chain chain, Date certDate, boolean evaluateIssuerCert)
	    throws PKNetException {
		X509Certificate chainCertificates[] = chain.getChain();
		return getStatus(chainCertificates, certDate, evaluateIssuerCert);
	}
	/**
	 * Orders the chain from leaf upward, each entry followed by its issuer. Either one chain-wide
	 * query is made, or one query per certificate. In both cases the leaf's result is returned and
	 * a failure on any issuer is reported as status 5.
	 */
	@Override
	public CertificateStatus getStatus(X509Certificate chainCertificates[], Date certDate,
	                                   boolean evaluateIssuerCert) throws PKNetException {
		// Both start at STATUS_FIVE, so on the per-certificate path a chain in which no
		// certificate needs checking returns STATUS_FIVE.
		CertificateStatus responseToReturn = CertificateStatus.STATUS_FIVE;
		CertificateStatus chainedResponse = CertificateStatus.STATUS_FIVE;
		if (certDate != null)
			PKNet.trace((new StringBuilder()).append(strings[66]).append(certDate.toString()).append(strings[61])
			    .toString());
		else
			PKNet.trace(strings[62]);
		if (useSignerCheck && !useNonce) {
			// one request covering the whole chain
			PKNet.trace(strings[67]);
			chainedResponse = queryChainStatus(chainCertificates, null, null, certDate);
		}
		else {
			PKNet.trace(strings[65]);
			X509Certificate certToVerify = null;
			for (int i = 0; i < chainCertificates.length; i++) {
				// With a nonce, only the leaf at index 0 is queried; the break ends the loop
				// before index 1.
				if (useNonce && i > 0) {
					PKNet.trace(strings[63]);
					break;
				}
				PKNet.trace((new StringBuilder()).append(strings[20])
				    .append(chainCertificates[i].getSubjectDN().toString()).toString());
				// For a chain [leaf, intermediate, root], index 0 pairs with the intermediate,
				// index 1 with the root, and index 2 pairs the root with itself.
				if (i >= chainCertificates.length - 1)
					certToVerify = chainCertificates[i];
				else
					certToVerify = chainCertificates[i + 1];
				// A skipped certificate leaves the earlier results as they are; if the leaf is
				// skipped, chainedResponse stays STATUS_FIVE.
				if (!needsCheck(chainCertificates[i]))
					continue;
				responseToReturn = queryStatus(chainCertificates[i], certToVerify, null, null, certDate);
				// Status 5 is what mapStatusCode gives for any OCSP answer other than good or
				// revoked, and it is also what every failure in queryStatus produces.
				if (responseToReturn.getCertStatus() == 5 && !unknownAsGood && fallbackChecker != null) {
					X509Certificate certs[] = {
					    chainCertificates[i], certToVerify
					};
					responseToReturn = fallbackChecker.getStatus(certs, certDate, evaluateIssuerCert);
				}
				// The leaf's result is kept but not returned early, so a failing leaf still lets
				// the issuers be queried before it is returned.
				if (i == 0)
					chainedResponse = responseToReturn;
				// An issuer failure is wrapped as a new status 5 that keeps only the text of the
				// original result.
				if (responseToReturn.getCertStatus() != 0 && i > 0)
					return new CertificateStatus(2, 5, responseToReturn.getCertStatusInfo());
			}
		}
		PKNet.trace(strings[64]);
		return chainedResponse;
	}
	/**
	 * Unlike queryStatus, this returns the raw parsed OCSPResponse and throws PKNetException on
	 * failure. It returns null when needsCheck says the certificate needs no check. The request is
	 * never signed.
	 */
	@Override
	public Object getStatusObject(X509Certificate cert, X509Certificate issuerCert, boolean evaluateIssuerCert)
	    throws PKNetException {
		OCSPRequest gen = null;
		OCSPResponse resp = null;
		byte respData[] = null;
		String errMsg = "";
		PKNet.trace(strings[23]);
		PKNet.trace((new StringBuilder()).append(strings[20]).append(cert.getSubjectDN()).toString());
		boolean canContinue = needsCheck(cert);
		if (!canContinue)
			return null;
		gen = buildRequest(cert, issuerCert, null, null);
		if (gen == null) {
			PKNet.errorTrace(strings[26]);
			// buildRequest either returns a request or throws, so this branch only guards against
			// a null result.
			throw new PKNetException(1044, strings[26]);
		}
		byte requestOut[] = null;
		try {
			requestOut = gen.getEncoded();
		}
		catch (CodingException badEncoding) {
			PKNet.errorTrace((new StringBuilder()).append(strings[21]).append(badEncoding.getMessage()).toString());
			throw new PKNetException(1044, (new StringBuilder()).append(strings[19]).append(badEncoding.getMessage())
			    .toString());
		}
		if (responderUrl != null)
			respData = postRequest(responderUrl, timeoutMillis, requestOut);
		else {
			// With no fixed responder, the certificate must carry an Authority Information Access
			// extension or the call fails with code 1041.
			AuthorityInfoAccess aia = getAuthorityInfoAccess(cert, issuerCert);
			if (aia == null) {
				PKNet.errorTrace((new StringBuilder()).append(strings[25]).append(cert.getSubjectDN()).toString());
				throw new PKNetException(1041, (new StringBuilder()).append(strings[25]).append(cert.getSubjectDN()).toString());
			}
			boolean foundOCSP = false;
			Enumeration aiaEnum = aia.getAccessDescriptions();
			// the first responder that answers ends the search
			while (aiaEnum.hasMoreElements()) {
				String locationURIString = null;
				try {
					AccessDescription ad = (AccessDescription) aiaEnum.nextElement();
					boolean isOcspDesc = ad.getAccessMethod().equals(ObjectID.ocsp);
					if (!isOcspDesc)
						continue;
					foundOCSP = true;
					locationURIString = ad.getAccessLocation().toString();
					// When the table entry is found after the first character of the location
					// text, everything before it is cut off before the text is parsed as a URL.
					int ocspURIAt = locationURIString.indexOf(strings[18]);
					if (ocspURIAt > 0)
						locationURIString = locationURIString.substring(ocspURIAt);
					URL responseURL = new URL(locationURIString);
					try {
						respData = postRequest(responseURL, timeoutMillis, requestOut);
					}
					catch (PKNetException postEx) {
						// A failed post keeps only the latest error message and moves on to the
						// next location; the break below is reached only after a post succeeds.
						errMsg = postEx.getMessage();
						continue;
					}
				}
				catch (MalformedURLException badURL) {
					PKNet.errorTrace((new StringBuilder()).append(strings[17]).append(locationURIString).append(strings[24])
					    .append(badURL.getMessage()).toString());
					continue;
				}
				break;
			}
			// foundOCSP is set as soon as a location has the OCSP access method, even if every
			// post to it then fails; that case is reported below with code 1046.
			if (!foundOCSP) {
				PKNet.errorTrace((new StringBuilder()).append(strings[22]).append(cert.getSubjectDN()).toString());
				throw new PKNetException(1044, (new StringBuilder()).append(strings[22]).append(cert.getSubjectDN())
				    .toString());
			}
			if (respData == null) {
				PKNet.errorTrace((new StringBuilder()).append(strings[28]).append(errMsg).toString());
				throw new PKNetException(1046, (new StringBuilder()).append(strings[28]).append(errMsg).toString());
			}
		}
		try {
			// Any parse failure, not only encoding errors, is reported with code 1046; the
			// response is returned without evaluating its status.
			resp = new OCSPResponse(respData);
		}
		catch (Exception err) {
			PKNet.errorTrace((new StringBuilder()).append(strings[29]).append(err.getMessage()).toString());
			throw new PKNetException(1046, (new StringBuilder()).append(strings[29]).append(err.getMessage()).toString());
		}
		PKNet.trace(strings[27]);
		return resp;
	}
	/**
	 * Never throws: each failure along the way (building, encoding, posting, parsing or
	 * evaluating) becomes a status 5 result that carries the error text. A non-null signingKey
	 * makes buildRequest sign the request and attach chainCertificates.
	 */
	protected CertificateStatus queryStatus(X509Certificate cert, X509Certificate issuerCert,
	                                        X509Certificate chainCertificates[], PrivateKey signingKey, Date certDate) {
		OCSPRequest gen = null;
		byte requestOut[] = null;
		OCSPResponse resp = null;
		byte respData[] = null;
		PKNet.trace(strings[50]);
		try {
			gen = buildRequest(cert, issuerCert, chainCertificates, signingKey);
		}
		catch (PKNetException certNoIDEx) {
			return new CertificateStatus(2, 5, certNoIDEx.getMessage());
		}
		try {
			requestOut = gen.getEncoded();
		}
		catch (CodingException badEncoding) {
			PKNet.errorTrace((new StringBuilder()).append(strings[21]).append(badEncoding.getMessage()).toString());
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[21]).append(badEncoding.getMessage())
			    .toString());
		}
		// When dumping is on, the encoded request is written to dumpDirectory plus the certificate
		// serial plus a table suffix. A write failure is only logged, and the query goes on.
		if (dumpResponses) {
			String dumpfileName = (new StringBuilder()).append(dumpDirectory).append(cert.getSerialNumber().toString())
			    .append(strings[46]).toString();
			try {
				FileOutputStream dumpStream = new FileOutputStream(dumpfileName, false);
				dumpStream.write(requestOut);
				dumpStream.close();
			}
			catch (Exception e) {
				PKNet.errorTrace((new StringBuilder()).append(strings[47]).append(e.getMessage()).toString());
			}
		}
		String errMsg = "";
		// A fixed responder is asked once, with no fallback to the certificate's own locations.
		if (responderUrl != null)
			try {
				respData = postRequest(responderUrl, timeoutMillis, requestOut);
			}
			catch (PKNetException postEx) {
				return new CertificateStatus(2, 5, postEx.getMessage());
			}
		else {
			AuthorityInfoAccess aia = getAuthorityInfoAccess(cert, issuerCert);
			if (aia == null) {
				PKNet.errorTrace((new StringBuilder()).append(strings[25]).append(cert.getSubjectDN()).toString());
				return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[25]).append(cert.getSubjectDN())
				    .toString());
			}
			boolean foundOCSP = false;
			Enumeration aiaEnum = aia.getAccessDescriptions();
			// only the first OCSP location that parses is asked
			while (aiaEnum.hasMoreElements()) {
				String locationURIString = null;
				try {
					AccessDescription ad = (AccessDescription) aiaEnum.nextElement();
					boolean isOcspDesc = ad.getAccessMethod().equals(ObjectID.ocsp);
					if (!isOcspDesc)
						continue;
					foundOCSP = true;
					locationURIString = ad.getAccessLocation().toString();
					int ocspURIAt = locationURIString.indexOf(strings[18]);
					if (ocspURIAt > 0)
						locationURIString = locationURIString.substring(ocspURIAt);
					URL responseURL = new URL(locationURIString);
					try {
						respData = postRequest(responseURL, timeoutMillis, requestOut);
					}
					catch (PKNetException postEx) {
						errMsg = postEx.getMessage();
					}
				}
				catch (MalformedURLException badURL) {
					PKNet.errorTrace((new StringBuilder()).append(strings[17]).append(locationURIString).append(strings[24])
					    .append(badURL.getMessage()).toString());
					continue;
				}
				break;
			}
			if (!foundOCSP) {
				return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[22]).append(cert.getSubjectDN())
				    .toString());
			}
			// Reached when the only OCSP location's post failed; errMsg then holds that post's
			// error text.
			if (respData == null) {
				return new CertificateStatus(2, 5, errMsg);
			}
		}
		// Same naming as the request dump but with a different suffix, so a request and its
		// response for one serial land in separate files.
		if (dumpResponses) {
			String dumpfileName = (new StringBuilder()).append(dumpDirectory).append(cert.getSerialNumber().toString())
			    .append(strings[51]).toString();
			try {
				FileOutputStream dumpStream = new FileOutputStream(dumpfileName, false);
				dumpStream.write(respData);
				dumpStream.close();
			}
			catch (Exception e) {
				PKNet.errorTrace((new StringBuilder()).append(strings[52]).append(e.getMessage()).toString());
			}
		}
		CertificateStatus ccs;
		try {
			resp = new OCSPResponse(respData);
		}
		catch (CodingException badEncoding) {
			PKNet.errorTrace((new StringBuilder()).append(strings[29]).append(badEncoding.getMessage()).toString());
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[29]).append(badEncoding.getMessage())
			    .toString());
		}
		catch (UnknownResponseException unknownResponse) {
			PKNet.errorTrace(strings[49]);
			return new CertificateStatus(2, 5, strings[49]);
		}
		// Everything past parsing, including the check of the responder's signer, is handled by
		// evaluateResponse.
		ccs = evaluateResponse(resp, cert, issuerCert, chainCertificates, signingKey, certDate);
		PKNet.trace(strings[48]);
		return ccs;
	}
	/**
	 * Sends one request covering every certificate except the last, then evaluates the single
	 * response separately for each certificate. An unknown answer for an issuer is asked again on
	 * its own, and the leaf's failure is returned as it stands.
	 */
	protected CertificateStatus queryChainStatus(X509Certificate chainCertificates[], X509Certificate requestorCertificates[],
	                                             PrivateKey signingKey, Date certDate) throws PKNetException {
		OCSPRequest gen = null;
		byte requestOut[] = null;
		OCSPResponse resp = null;
		byte respData[] = null;
		CertificateStatus responseToReturn = CertificateStatus.STATUS_FIVE;
		PKNet.trace(strings[50]);
		try {
			// buildChainRequest needs at least two certificates to build a non-empty request; the
			// AIA path below also reads chainCertificates[1].
			gen = buildChainRequest(chainCertificates, requestorCertificates, signingKey);
		}
		catch (PKNetException chainCannotBeBuilt) {
			return new CertificateStatus(2, 5, chainCannotBeBuilt.getMessage());
		}
		try {
			requestOut = gen.getEncoded();
		}
		catch (CodingException badEncoding) {
			PKNet.errorTrace((new StringBuilder()).append(strings[21]).append(badEncoding.getMessage()).toString());
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[21]).append(badEncoding.getMessage())
			    .toString());
		}
		// Dump file names use the requestor's serial, not the leaf's.
		if (dumpResponses) {
			String dumpfileName = (new StringBuilder()).append(dumpDirectory).append(requestorCertificates[0].getSerialNumber().toString())
			    .append(strings[81]).toString();
			try {
				FileOutputStream dumpStream = new FileOutputStream(dumpfileName, false);
				dumpStream.write(requestOut);
				dumpStream.close();
			}
			catch (Exception e) {
				PKNet.errorTrace((new StringBuilder()).append(strings[85]).append(e.getMessage()).toString());
			}
		}
		String errMsg = "";
		if (responderUrl != null)
			try {
				respData = postRequest(responderUrl, timeoutMillis, requestOut);
			}
			catch (PKNetException postEx) {
				return new CertificateStatus(2, 5, postEx.getMessage());
			}
		else {
			// The Authority Information Access extension is taken from the leaf only, and its
			// locations serve for the whole chain.
			AuthorityInfoAccess aia = getAuthorityInfoAccess(chainCertificates[0], chainCertificates[1]);
			if (aia == null) {
				PKNet.errorTrace((new StringBuilder()).append(strings[25]).append(chainCertificates[0].getSubjectDN())
				    .toString());
				return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[84])
				    .append(chainCertificates[0].getSubjectDN()).toString());
			}
			boolean foundOCSP = false;
			Enumeration aiaEnum = aia.getAccessDescriptions();
			// the first responder that answers ends the search
			while (aiaEnum.hasMoreElements()) {
				String locationURIString = null;
				try {
					AccessDescription ad = (AccessDescription) aiaEnum.nextElement();
					boolean isOcspDesc = ad.getAccessMethod().equals(ObjectID.ocsp);
					if (!isOcspDesc)
						continue;
					foundOCSP = true;
					locationURIString = ad.getAccessLocation().toString();
					int ocspURIAt = locationURIString.indexOf(strings[18]);
					if (ocspURIAt > 0)
						locationURIString = locationURIString.substring(ocspURIAt);
					URL responseURL = new URL(locationURIString);
					try {
						respData = postRequest(responseURL, timeoutMillis, requestOut);
					}
					catch (PKNetException postEx) {
						errMsg = postEx.getMessage();
						continue;
					}
				}
				catch (MalformedURLException badURL) {
					PKNet.errorTrace((new StringBuilder()).append(strings[17]).append(locationURIString).append(strings[24])
					    .append(badURL.getMessage()).toString());
					continue;
				}
				break;
			}
			if (!foundOCSP)
				return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[83]).append(
				        chainCertificates[0].getSubjectDN()).toString());
			if (respData == null)
				return new CertificateStatus(2, 5, errMsg);
		}
		if (dumpResponses) {
			String dumpfileName = (new StringBuilder()).append(dumpDirectory).append(requestorCertificates[0].getSerialNumber().toString())
			    .append(strings[82]).toString();
			try {
				FileOutputStream dumpStream = new FileOutputStream(dumpfileName, false);
				dumpStream.write(respData);
				dumpStream.close();
			}
			catch (Exception e) {
				PKNet.errorTrace((new StringBuilder()).append(strings[52]).append(e.getMessage()).toString());
			}
		}
		X509Certificate issuerCert;
		try {
			resp = new OCSPResponse(respData);
		}
		catch (CodingException badEncoding) {
			PKNet.errorTrace((new StringBuilder()).append(strings[29]).append(badEncoding.getMessage()).toString());
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[29]).append(badEncoding.getMessage())
			    .toString());
		}
		catch (UnknownResponseException unknownResponse) {
			PKNet.errorTrace(strings[49]);
			return new CertificateStatus(2, 5, strings[49]);
		}
		issuerCert = null;
		for (int i = 0; i < chainCertificates.length; i++) {
			if (i < chainCertificates.length - 1)
				issuerCert = chainCertificates[i + 1];
			else
				issuerCert = chainCertificates[i];
			// The last certificate is evaluated paired with itself, the same pairing getStatus
			// uses for the top of the chain.
			responseToReturn = evaluateResponse(resp, chainCertificates[i], issuerCert, requestorCertificates, signingKey, certDate);
			if (responseToReturn.getCertStatus() == 5 && !unknownAsGood && fallbackChecker != null) {
				X509Certificate certs[] = {
				    chainCertificates[i], issuerCert
				};
				responseToReturn = fallbackChecker.getStatus(certs, certDate, true);
			}
			// A leaf failure returns its own result, keeping its status code, instead of the
			// wrapped form used for issuers.
			if (responseToReturn.getCertStatus() != 0 && i == 0)
				return responseToReturn;
			// an unknown answer for an issuer gets its own request
			if (responseToReturn.getCertStatus() == 5 && i > 0)
				responseToReturn = queryStatus(chainCertificates[i], issuerCert, requestorCertificates, signingKey, certDate);
			// A status 5 result here can come from the re-query above, so an issuer fails only
			// after both the chain response and its own query gave no good answer.
			if (responseToReturn.getCertStatus() != 0 && i > 0)
				return new CertificateStatus(2, 5, responseToReturn.getCertStatusInfo());
		}
		PKNet.trace(strings[48]);
		// Reaching this line means every certificate returned status 0, so the last certificate's
		// result is returned.
		return responseToReturn;
	}
	/**
	 * Reads the certificate's status from the response, then validates the responder's signer. A
	 * good answer for a signer that needs checking is accepted only if the signer itself is found
	 * good. This can recurse once per responder level through unwrapResponse or queryStatus.
	 */
	protected CertificateStatus evaluateResponse(OCSPResponse resp, X509Certificate cert, X509Certificate issuerCert,
	                                             X509Certificate chainCertificates[], PrivateKey signingKey, Date certDate) {
		BasicOCSPResponse bor;
		CertificateStatus ccs;
		CertificateStatus responderResp;
		X509Certificate responderLocalCerts[];
		X509Certificate respSigner;
		X509Certificate issuerRespSigner;
		boolean signerNeedsCheck;
		responderResp = CertificateStatus.STATUS_FIVE;
		try {
			bor = extractBasicResponse(false, resp);
		}
		catch (PKNetException extractEx) {
			return new CertificateStatus(2, 5, extractEx.getMessage());
		}
		// The status is read before the signer is validated, but a failure in collectSigningCerts
		// below replaces it with status 5.
		ccs = getCertificateStatus(bor, cert, issuerCert, certDate);
		try {
			responderLocalCerts = collectSigningCerts(bor);
		}
		catch (PKNetException extractEx) {
			return new CertificateStatus(2, 5, extractEx.getMessage());
		}
		// collectSigningCerts returns the signer at index 0 and its issuer at index 1; it always
		// returns at least two entries when it succeeds.
		respSigner = responderLocalCerts[0];
		issuerRespSigner = responderLocalCerts[1];
		signerNeedsCheck = needsCheck(respSigner);
		// Only a status 0 answer leads to checking the signer; any other answer is returned as it
		// is.
		if (!signerNeedsCheck || ccs.getCertStatus() != 0)
			return ccs;
		// a response signed by the checked certificate itself is not checked again
		if (cert.getIssuerDN().equals(respSigner.getIssuerDN()) && cert.getSerialNumber().equals(respSigner.getSerialNumber()))
			return ccs;
		if (verifyResponderCert) {
			resp = unwrapResponse(bor);
			if (resp != null) {
				// The nested response is evaluated for the signer as if it had been fetched, and
				// its signer may be checked in turn.
				responderResp = evaluateResponse(resp, respSigner, issuerRespSigner, chainCertificates, signingKey, certDate);
				if (responderResp.getCertStatus() == 0)
					return ccs;
				return new CertificateStatus(2, 5, responderResp.getCertStatusInfo());
			}
		}
		// Without a usable nested response, the signer is checked with a new request.
		return queryStatus(respSigner, issuerRespSigner, chainCertificates, signingKey, certDate);
	}
	/**
	 * Returns the OCSPResponse carried as the first component of the nonce extension's SEQUENCE
	 * value. Every failure, and a missing or non-SEQUENCE extension, gives null, so callers fall
	 * back to a fresh query.
	 */
	private OCSPResponse unwrapResponse(BasicOCSPResponse bor) {
		try {
			V3Extension nonce = bor.getExtension(nonceOid);
			if (nonce == null)
				return null;
			ASN1Object nonceValue = nonce.toASN1Object();
			if (nonceValue.getAsnType() == ASN.SEQUENCE) {
				ASN1Object nonceResonseObject = ((SEQUENCE) nonceValue).getComponentAt(0);
				return new OCSPResponse(nonceResonseObject);
			}
			else {
				PKNet.trace(strings[13]);
				return null;
			}
		}
		catch (X509ExtensionInitException vnfe) {
			PKNet.trace((new StringBuilder()).append(strings[15]).append(vnfe.getMessage()).toString());
			return null;
		}
		catch (X509ExtensionException vnfe) {
			PKNet.errorTrace((new StringBuilder()).append(strings[15]).append(vnfe.getMessage()).toString());
			return null;
		}
		catch (CodingException vnfe) {
			PKNet.errorTrace((new StringBuilder()).append(strings[16]).append(vnfe.getMessage()).toString());
			return null;
		}
		catch (UnknownResponseException vnfe) {
			PKNet.errorTrace(strings[14]);
		}
		return null;
	}
	/**
	 * Finds the single response for the certificate and maps it. A given certDate lets a
	 * certificate revoked after that date count as good. Each lookup failure and each expired
	 * response becomes status 5.
	 */
	public CertificateStatus getCertificateStatus(BasicOCSPResponse bor, X509Certificate cert, X509Certificate issuerCert,
	                                              Date certDate) {
		CertID certId = null;
		SingleResponse singleResponse = null;
		try {
			// The CertID is rebuilt from the same hash and pair used in the request, and the
			// single response is matched against it.
			certId = new CertID(hashAlgorithm, issuerCert, cert);
			singleResponse = bor.getSingleResponse(new ReqCert(0, certId));
			if (singleResponse == null) {
				PKNet.errorTrace(strings[31]);
				return new CertificateStatus(2, 5, strings[31]);
			}
		}
		catch (OCSPException oex) {
			PKNet.errorTrace(strings[31]);
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[32]).append(oex.getMessage()).toString());
		}
		catch (NoSuchAlgorithmException nsae) {
			PKNet.errorTrace((new StringBuilder()).append(strings[36]).append(nsae.getMessage()).toString());
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[37]).append(nsae.getMessage()).toString());
		}
		// Freshness is judged against the current time, not certDate; a response without
		// nextUpdate never expires here.
		if (singleResponse.getNextUpdate() != null && singleResponse.getNextUpdate().before(new Date())) {
			PKNet.errorTrace("OCSP response expired at " + singleResponse.getNextUpdate());
			return new CertificateStatus(2, 5, "OCSP response expired at " + singleResponse.getNextUpdate());
		}
		CertStatus status = singleResponse.getCertStatus();
		PKNet.trace((new StringBuilder()).append(strings[33]).append(cert.getSubjectDN()).append(strings[34])
		    .append(status.toString()).toString());
		if (certDate != null && status.getCertStatus() != 0) {
			RevokedInfo revokedInfo = status.getRevokedInfo();
			// A non-good status with no revocation details, such as unknown, is mapped as it
			// stands.
			if (revokedInfo == null) {
				PKNet.trace((new StringBuilder()).append(strings[38]).append(cert.getSubjectDN()).append(strings[34])
				    .append(status.getCertStatusName()).toString());
				return new CertificateStatus(2, mapStatusCode(status.getCertStatus()), status.getCertStatusName());
			}
			Date revocationTime = revokedInfo.getRevocationTime();
			// revoked only after the date of interest
			if (certDate.before(revocationTime)) {
				PKNet.trace((new StringBuilder()).append(strings[35]).append(cert.getSubjectDN()).append(strings[30])
				    .append(certDate.toString()).toString());
				return CertificateStatus.STATUS_SIX_OR_EMPTY;
			}
			PKNet.trace((new StringBuilder()).append(strings[38]).append(cert.getSubjectDN()).append(strings[40])
			    .append(status.getCertStatusName()).append(strings[39]).append(certDate.toString()).toString());
			return new CertificateStatus(2, mapStatusCode(status.getCertStatus()), status.getCertStatusName());
		}
		PKNet.trace((new StringBuilder()).append(strings[38]).append(cert.getSubjectDN()).append(strings[34])
		    .append(status.getCertStatusName()).toString());
		// Without certDate, only an OCSP good answer (0) returns the constant; revoked maps to 6,
		// anything else to 5.
		if (status.getCertStatus() == 0)
			return CertificateStatus.STATUS_SIX_OR_EMPTY;
		return new CertificateStatus(2, mapStatusCode(status.getCertStatus()), status.getCertStatusName());
	}
	/**
	 * Builds the signer's path: the entry that verifies the response signature, then the issuers
	 * that follow it in the response, then the trusted certificate that signed the last of them.
	 * For example, [signer, subCA, selfSignedRoot] yields [signer, subCA, trustedEntry], where
	 * trustedEntry must have signed subCA. [signer] alone yields [signer, trustedEntry].
	 */
	private X509Certificate[] collectSigningCerts(BasicOCSPResponse bor)
	    throws PKNetException {
		try {
			List<X509Certificate> _respCerts = new ArrayList<X509Certificate>();
			if (!bor.containsCertificates()) {
				PKNet.errorTrace(strings[7]);
				throw new PKNetException(1047, strings[7]);
			}
			X509Certificate allCerts[] = bor.getCertificates();
			if (allCerts == null) {
				PKNet.errorTrace(strings[7]);
				throw new PKNetException(1047, strings[7]);
			}
			try {
				// The response signature is verified only with the first certificate's key, so the
				// responder must list its signer first.
				bor.verify(allCerts[0].getPublicKey());
				_respCerts.add(allCerts[0]);
			}
			catch (Exception e) {
				PKNet.errorTrace((new StringBuilder()).append(strings[11]).append(e.getMessage()).toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[11]).append(e.getMessage()).toString());
			}
			PKNet.trace((new StringBuilder()).append(strings[10]).append(allCerts[0].getSubjectDN().toString()).toString());
			int rootIndex = 0;
			int _respCertsIndex = 0;
			// rootIndex marks the last certificate reached on the walk, and only it is matched
			// against the trusted list.
			while (_respCertsIndex < allCerts.length - 1) {
				try {
					// a self-signed certificate ends the responder's own chain
					allCerts[_respCertsIndex + 1].verify(allCerts[_respCertsIndex + 1].getPublicKey());
					break;
				}
				catch (Exception nestedE) {
					try {
						// Each certificate must verify under the next one's key, or the walk stops
						// with code 1047.
						allCerts[_respCertsIndex].verify(allCerts[_respCertsIndex + 1].getPublicKey());
						_respCerts.add(allCerts[_respCertsIndex + 1]);
						rootIndex++;
						_respCertsIndex++;
					}
					catch (Exception outerE) {
						PKNet.errorTrace(strings[5]);
						throw new PKNetException(1047, strings[5]);
					}
				}
			}
			boolean responderVerified = false;
			// The first trusted certificate from list 0 whose key verifies the top of the walked
			// chain is appended, and the search stops there.
			X509Certificate userDbEntries[] = trustedCertificates.getList(0);
			for (int i = 0; i < userDbEntries.length; i++)
				try {
					allCerts[rootIndex].verify(userDbEntries[i].getPublicKey());
					_respCerts.add(userDbEntries[i]);
					responderVerified = true;
					break;
				}
				catch (Exception nestedE) {
					// not issued by this trusted certificate, try the next one
				}
			if (!responderVerified) {
				PKNet.errorTrace((new StringBuilder()).append(strings[1]).append(allCerts[0].getSubjectDN()).append(strings[3]).toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[1]).append(allCerts[0].getSubjectDN())
				    .append(strings[3]).toString());
			}
			// The signer must carry an Extended Key Usage extension that includes ocspSigning; a
			// malformed extension ends in the X509ExtensionInitException handler below.
			ExtendedKeyUsage authorityEKU = (ExtendedKeyUsage) allCerts[0].getExtension(ExtendedKeyUsage.oid);
			if (authorityEKU == null) {
				PKNet.errorTrace((new StringBuilder()).append(strings[6]).append(allCerts[0].getSubjectDN()).toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[6]).append(allCerts[0].getSubjectDN())
				    .toString());
			}
			ObjectID allKeyPurposeIDs[] = authorityEKU.getKeyPurposeIDs();
			if (allKeyPurposeIDs == null || allKeyPurposeIDs.length == 0) {
				PKNet.errorTrace((new StringBuilder()).append(strings[8]).append(allCerts[0].getSubjectDN()).toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[8]).append(allCerts[0].getSubjectDN()).toString());
			}
			boolean hasOCSPKeyUsage = false;
			for (int i = 0; i < allKeyPurposeIDs.length; i++) {
				if (allKeyPurposeIDs[i].equals(ExtendedKeyUsage.ocspSigning)) {
					hasOCSPKeyUsage = true;
					break;
				}
			}
			if (!hasOCSPKeyUsage) {
				PKNet.errorTrace((new StringBuilder()).append(strings[8]).append(allCerts[0].getSubjectDN())
				    .toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[8]).append(allCerts[0].getSubjectDN())
				    .toString());
			}
			if (unknownAsGood) {
				KeyUsage ku = (KeyUsage) allCerts[0].getExtension(KeyUsage.oid);
				// The key usage value must equal exactly 3; a missing extension or any other
				// value, including a superset, fails.
				if (ku == null || ku.get() != 3) {
					PKNet.errorTrace((new StringBuilder()).append(strings[2]).append(allCerts[0].getSubjectDN()).toString());
					throw new PKNetException(1047, (new StringBuilder()).append(strings[2]).append(allCerts[0].getSubjectDN())
					    .toString());
				}
				CertificatePolicies cp = (CertificatePolicies) allCerts[0].getExtension(CertificatePolicies.oid);
				if (cp == null) {
					PKNet.errorTrace(strings[0]);
					throw new PKNetException(1047, strings[0]);
				}
				PolicyInformation policyInfos[] = cp.getPolicyInformation();
				if (policyInfos == null || policyInfos.length == 0) {
					PKNet.errorTrace(strings[9]);
					throw new PKNetException(1047, strings[9]);
				}
				boolean hasAnyPolicy = false;
				for (int pi = 0; pi < policyInfos.length; pi++) {
					if (anyPolicyOid.equals(policyInfos[pi].getPolicyIdentifier())) {
						hasAnyPolicy = true;
						break;
					}
				}
				if (!hasAnyPolicy) {
					PKNet.errorTrace(strings[12]);
					throw new PKNetException(1047, strings[12]);
				}
			}
			return _respCerts.toArray(new X509Certificate[_respCerts.size()]);
		}
		catch (X509ExtensionInitException iex) {
			PKNet.errorTrace((new StringBuilder()).append(strings[4]).append(iex.getMessage()).toString());
			throw new PKNetException(1047, (new StringBuilder()).append(strings[4]).append(iex.getMessage()).toString());
		}
	}
	/**
	 * Accepts only a response whose status is 0 (successful) and whose type is the basic response
	 * type. Every failure comes out as code 1047.
	 */
	private BasicOCSPResponse extractBasicResponse(boolean verifyRequestorSignature, OCSPResponse resp)
	    throws PKNetException {
		try {
			int respCode = resp.getResponseStatus();
			if (respCode != 0) {
				PKNet.errorTrace((new StringBuilder()).append(strings[45]).append(respCode).append(strings[43])
				    .append(resp.getResponseStatusName()).toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[45]).append(respCode).append(strings[43])
				    .append(resp.getResponseStatusName()).toString());
			}
			ObjectID responseType = resp.getResponseType();
			if (responseType == null) {
				PKNet.errorTrace(strings[44]);
				throw new PKNetException(1047, strings[44]);
			}
			if (!responseType.equals(BasicOCSPResponse.responseType)) {
				PKNet.errorTrace((new StringBuilder()).append(strings[42]).append(responseType.toString()).toString());
				throw new PKNetException(1047, (new StringBuilder()).append(strings[42]).append(responseType.toString()).toString());
			}
			return (BasicOCSPResponse) resp.getResponse();
		}
		catch (Exception cex) {
			// the checks above are reported again under this message
			PKNet.errorTrace((new StringBuilder()).append(strings[41]).append(cex.getMessage()).toString());
			throw new PKNetException(1047, (new StringBuilder()).append(strings[41]).append(cex.getMessage()).toString());
		}
	}
	/**
	 * Builds a request with one entry for the certificate. Only with a signing key is it signed,
	 * with the requestor name set to chainCertificates[0]'s subject as a directory name
	 * (GeneralName type 4) and chainCertificates attached. Failures raise code 1044.
	 */
	private OCSPRequest buildRequest(X509Certificate cert, X509Certificate issuerCert,
	                                 X509Certificate chainCertificates[], PrivateKey signingKey)
	    throws PKNetException {
		OCSPRequest gen = new OCSPRequest();
		Request requestList[] = new Request[1];
		CertID certId = null;
		ReqCert reqCert = null;
		try {
			certId = new CertID(hashAlgorithm, issuerCert, cert);
			reqCert = new ReqCert(0, certId);
			requestList[0] = new Request(reqCert);
			gen.setRequestList(requestList);
			if (signingKey != null) {
				gen.setRequestorName(new GeneralName(4, chainCertificates[0].getSubjectDN()));
				gen.setCertificates(chainCertificates);
				gen.sign(signatureAlgorithm, signingKey);
			}
			return gen;
		}
		catch (NoSuchAlgorithmException noProv) {
			PKNet.errorTrace((new StringBuilder()).append(strings[58]).append(noProv.getMessage()).toString());
			throw new PKNetException(1044, (new StringBuilder()).append(strings[57]).append(noProv.getMessage()).toString());
		}
		catch (InvalidKeyException ike) {
			PKNet.errorTrace((new StringBuilder()).append(strings[60]).append(ike.getMessage()).toString());
			throw new PKNetException(1044, (new StringBuilder()).append(strings[59]).append(ike.getMessage()).toString());
		}
		catch (OCSPException oce) {
			PKNet.errorTrace((new StringBuilder()).append(strings[55]).append(oce.getMessage()).toString());
			throw new PKNetException(1044, (new StringBuilder()).append(strings[56]).append(oce.getMessage()).toString());
		}
	}
	/**
	 * Builds one entry per adjacent pair, each certificate with the next as its issuer: a chain of
	 * three gives two entries, and the last certificate gets none. Failures raise code 276, not
	 * the 1044 of buildRequest.
	 */
	private OCSPRequest buildChainRequest(X509Certificate chainCertificates[], X509Certificate requestorCertificates[],
	                                      PrivateKey signingKey)
	    throws PKNetException {
		OCSPRequest gen;
		Request requestList[];
		gen = new OCSPRequest();
		requestList = new Request[chainCertificates.length - 1];
		CertID certId = null;
		ReqCert reqCert = null;
		try {
			for (int i = 0; i < chainCertificates.length - 1; i++) {
				certId = new CertID(hashAlgorithm, chainCertificates[i + 1], chainCertificates[i]);
				reqCert = new ReqCert(0, certId);
				requestList[i] = new Request(reqCert);
			}

			gen.setRequestList(requestList);
			if (signingKey != null) {
				gen.setRequestorName(new GeneralName(4, requestorCertificates[0].getSubjectDN()));
				gen.setCertificates(requestorCertificates);
				gen.sign(signatureAlgorithm, signingKey, providerName);
			}
			return gen;
		}
		catch (NoSuchAlgorithmException noProv) {
			PKNet.errorTrace((new StringBuilder()).append(strings[58]).append(noProv.getMessage()).toString());
			throw new PKNetException(276, (new StringBuilder()).append(strings[57]).append(noProv.getMessage()).toString());
		}
		catch (InvalidKeyException ike) {
			PKNet.errorTrace((new StringBuilder()).append(strings[60]).append(ike.getMessage()).toString());
			throw new PKNetException(276, (new StringBuilder()).append(strings[59]).append(ike.getMessage()).toString());
		}
		catch (OCSPException oce) {
			PKNet.errorTrace((new StringBuilder()).append(strings[55]).append(oce.getMessage()).toString());
			throw new PKNetException(276, (new StringBuilder()).append(strings[56]).append(oce.getMessage()).toString());
		}
	}
	/**
	 * Posts the DER request and reads the whole reply into memory in 8 KB blocks until end of
	 * stream. Any exception, whether from the proxy port, the connection, HTTP or the read,
	 * becomes code 1044 with the URL in the message.
	 */
	private byte[] postRequest(URL responderUrl, int timeoutMillis, byte requestData[])
	    throws PKNetException {
		try {
			PKNet.trace((new StringBuilder()).append(strings[70]).append(responderUrl.toString()).toString());
			// A non-empty proxyHost routes the connection through an HTTP proxy at proxyPort;
			// otherwise it connects directly.
			URLConnection connection = proxyHost != null && proxyHost.length() > 0 ? responderUrl.openConnection(
			    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)))) : responderUrl.openConnection();
			connection.setConnectTimeout(timeoutMillis);
			connection.setReadTimeout(timeoutMillis);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The request header name and value both come from the message table.
			connection.setRequestProperty(strings[74], strings[69]);
			OutputStream postData = connection.getOutputStream();
			postData.write(requestData, 0, requestData.length);
			postData.flush();
			postData.close();
			InputStream responseStream = connection.getInputStream();
			ByteArrayOutputStream xbo = new ByteArrayOutputStream();
			byte rbuf[] = new byte[8192];
			int got = 0;
			do {
				got = responseStream.read(rbuf);
				// read returns -1 at end of stream; with a non-empty buffer it never returns 0, so
				// this test ends the loop at end of stream.
				if (got <= 0)
					return xbo.toByteArray();
				xbo.write(rbuf, 0, got);
			} while (true);
		}
		catch (Exception npe) {
			PKNet.errorTrace((new StringBuilder()).append(strings[71]).append(responderUrl.toExternalForm()).append(strings[75])
			    .append(npe.getMessage()).toString());
			throw new PKNetException(1044, (new StringBuilder()).append(strings[72]).append(responderUrl.toString())
			    .append(strings[73]).append(npe.getMessage()).toString());
		}
	}
	/**
	 * Returns null both when the extension is absent and when reading it throws; only the second
	 * case is logged.
	 */
	private AuthorityInfoAccess getAuthorityInfoAccess(X509Certificate cert, X509Certificate issuerCert) {
		AuthorityInfoAccess aia = null;
		try {
			// A throwaway AuthorityInfoAccess instance supplies the extension identifier to look
			// up.
			aia = (AuthorityInfoAccess) cert.getExtension((new AuthorityInfoAccess()).getObjectID());
			if (aia == null)
				return null;
		}
		catch (Exception iae) {
			PKNet.errorTrace((new StringBuilder()).append(strings[68]).append(cert.getSubjectDN()).toString());
			return null;
		}
		return aia;
	}
	/**
	 * Maps the OCSP status to this package's codes: good (0) gives 0, revoked (1) gives 6, and
	 * anything else, such as unknown (2), gives 5.
	 */
	private static int mapStatusCode(int ocspStatus) {
		if (ocspStatus == 0)
			return 0;
		if (ocspStatus == 1)
			return 6;
		return 5;
	}
	/**
	 * Like evaluateResponse, but records response metadata (produced time, URL, nonce, responder
	 * id, signature, algorithm and version) on the result. Error codes are carried into each
	 * failure. evaluateIssuerCert can skip the signer check, and fallbackChecker is tried before
	 * the signer is rejected.
	 */
	protected CertificateStatus resolveStatus(URL responderUrl, boolean rethrowErrors, OCSPResponse resp,
	                                          int serverRespCode, X509Certificate cert, X509Certificate issuerCert,
	                                          X509Certificate chainCertificates[], X509Certificate requestorCertificates[],
	                                          PrivateKey signingKey, Date certDate, boolean evaluateIssuerCert)
	    throws PKNetException {
		BasicOCSPResponse bor;
		CertificateStatus ccs;
		CertificateStatus responderResp;
		X509Certificate responderCerts[];
		boolean signerNeedsCheck;
		responderResp = CertificateStatus.STATUS_FIVE;
		try {
			bor = extractBasicResponse(rethrowErrors, resp);
		}
		catch (PKNetException extractEx) {
			// The exception's error code is converted with toStatusCode, so callers keep the
			// reason for the failure.
			return new CertificateStatus(2, 5, extractEx.getMessage(), PKNetException.toStatusCode(extractEx.getErrorCode()));
		}
		ccs = new CertificateStatus(getCertificateStatus(bor, cert, issuerCert, certDate));
		ccs.setOCSPProducedAt(bor.getProducedAt());
		ccs.setOCSPUrl(responderUrl);
		try {
			ccs.setOCSPNonce(bor.getNonce());
		}
		catch (X509ExtensionInitException xiee) {
			// A nonce extension that cannot be read fails the whole result with code 24.
			return new CertificateStatus(2, 5, (new StringBuilder()).append(strings[78]).append(xiee.getMessage()).toString(),
			    24);
		}
		ResponderID responderId = bor.getResponderID();
		// The responder is named either by distinguished name or by key hash, which is stored as
		// hex text.
		if (responderId.byName()) {
			Name rName = responderId.getName();
			if (rName != null)
				ccs.setOCSPResponderID(rName.getName());
		}
		else {
			ccs.setOCSPResponderID(HexString.hexify(responderId.getKeyHash()));
		}
		ccs.setOCSPSignature(bor.getSignature());
		ccs.setOCSPSigAlg(bor.getSignatureAlgorithm());
		ccs.setOCSPVersion(bor.getVersion());
		try {
			responderCerts = collectSigningCerts(bor);
		}
		catch (PKNetException ex) {
			return new CertificateStatus(2, 5, ex.getMessage(), PKNetException.toStatusCode(ex.getErrorCode()));
		}
		X509Certificate respSigner = responderCerts[0];
		X509Certificate issuerRespSigner = null;
		if (responderCerts.length >= 2)
			issuerRespSigner = responderCerts[1];
		signerNeedsCheck = needsCheck(respSigner);
		// When evaluateIssuerCert is false, the result is returned without checking the signer.
		if (!evaluateIssuerCert || !signerNeedsCheck || ccs.getCertStatus() != 0)
			return ccs;
		// a response signed by the checked certificate itself is not checked again
		if (respSigner == null || (cert.getIssuerDN().equals(respSigner.getIssuerDN())
		    && cert.getSerialNumber().equals(respSigner.getSerialNumber())))
			return ccs;
		if (verifyResponderCert) {
			resp = unwrapResponse(bor);
			if (resp != null) {
				PKNet.trace(strings[77]);
				// Checks the signer through the nested response and always passes true, so the
				// signer's own signer is checked too.
				responderResp = resolveStatus(responderUrl, rethrowErrors, resp, serverRespCode, respSigner,
				    issuerRespSigner, chainCertificates, requestorCertificates, signingKey, certDate, true);
				PKNet.trace((new StringBuilder()).append(strings[35]).append(respSigner.getSubjectDN()).append(strings[75])
				    .append(responderResp.getCertStatus()).append(strings[43])
				    .append(responderResp.getCertStatusInfo()).toString());
				if (responderResp.getCertStatus() == 0)
					return ccs;
				// A nested response that is not good gets a second chance through fallbackChecker
				// before the signer is rejected.
				if (!unknownAsGood && fallbackChecker != null) {
					X509Certificate certs[] = {
					    respSigner, issuerRespSigner
					};
					responderResp = fallbackChecker.getStatus(certs, certDate, true);
					if (responderResp.getCertStatus() == 0)
						return ccs;
				}
				return new CertificateStatus(2, 5, responderResp.getCertStatusInfo(), responderResp.getCertStatusCode());
			}
			PKNet.trace(strings[80]);
		}
		// With no fixed responder and no signer AIA, a signer that also has no CRL distribution
		// points cannot be checked at all, and the original result is accepted.
		if (!unknownAsGood && responderUrl == null && getAuthorityInfoAccess(respSigner, issuerRespSigner) == null) {
			CRLDistPointsSyntax crlDistPoints = null;
			try {
				crlDistPoints = (CRLDistPointsSyntax) respSigner.getExtension(new CRLDistributionPoints().getObjectID());
			}
			catch (Exception ignored) {
				// treated as having no distribution points
			}
			if (crlDistPoints == null) {
				PKNet.trace((new StringBuilder()).append(strings[79]).append(respSigner.getSubjectDN()).append(strings[76])
				    .toString());
				return ccs;
			}
		}
		// The fresh query for the signer is signed with requestorCertificates, not the checked
		// chain.
		responderResp = queryStatus(respSigner, issuerRespSigner, requestorCertificates, signingKey, certDate);
		PKNet.trace((new StringBuilder()).append(strings[35]).append(respSigner.getSubjectDN()).append(strings[75])
		    .append(responderResp.getCertStatus()).append(strings[43]).append(responderResp.getCertStatusInfo())
		    .toString());
		if (responderResp.getCertStatus() == 0)
			return ccs;
		if (!unknownAsGood && fallbackChecker != null) {
			X509Certificate certs[] = {
			    respSigner, issuerRespSigner
			};
			responderResp = fallbackChecker.getStatus(certs, certDate, true);
			if (responderResp.getCertStatus() == 0)
				return ccs;
		}
		return new CertificateStatus(2, 5, responderResp.getCertStatusInfo(), responderResp.getCertStatusCode());
	}
	/**
	 * Passes codes 0, 6 and 7 through unchanged and turns every other code into 28; for example, 5
	 * becomes 28.
	 */
	public static int translateStatusCode(int scode) {
		if (scode == 0)
			return 0;
		if (scode == 6)
			return 6;
		if (scode == 7)
			return 7;
		else
			return 28;
	}
}
