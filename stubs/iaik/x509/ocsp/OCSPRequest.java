/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.OCSPRequest: an RFC 6960 OCSP request (version 1, no extensions),
 * optionally signed, built with BouncyCastle's asn1.ocsp classes and signed through the JCA.
 */
package iaik.x509.ocsp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.x509.Extensions;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.x509.X509Certificate;

public class OCSPRequest {

	private Request[] requestList = new Request[0];
	private GeneralName requestorName;
	private X509Certificate[] certificates;
	private org.bouncycastle.asn1.ocsp.Signature signature;

	public OCSPRequest() {
	}

	public void setRequestList(Request[] requestList) {
		this.requestList = requestList.clone();
		signature = null;
	}

	public void setRequestorName(GeneralName requestorName) {
		this.requestorName = requestorName;
		signature = null;
	}

	/** The certificates sent with the signature (the requestor's first). */
	public void setCertificates(X509Certificate[] certificates) {
		this.certificates = certificates == null ? null : certificates.clone();
	}

	/** Signs the request with the default JCA provider of the algorithm. */
	public void sign(AlgorithmID signatureAlgorithm, PrivateKey key)
			throws InvalidKeyException, OCSPException, NoSuchAlgorithmException {
		sign(signatureAlgorithm, Signature.getInstance(signatureAlgorithm.getImplementationName()), key);
	}

	/** Signs the request with the installed JCA provider of this name. */
	public void sign(AlgorithmID signatureAlgorithm, PrivateKey key, String providerName)
			throws InvalidKeyException, OCSPException, NoSuchAlgorithmException {
		Provider provider = Security.getProvider(providerName);
		if (provider == null) {
			throw new NoSuchAlgorithmException("no provider named \"" + providerName + "\" is installed");
		}
		sign(signatureAlgorithm, Signature.getInstance(signatureAlgorithm.getImplementationName(), provider), key);
	}

	private void sign(AlgorithmID signatureAlgorithm, Signature engine, PrivateKey key)
			throws InvalidKeyException, OCSPException {
		try {
			engine.initSign(key);
			engine.update(tbsRequest().getEncoded(ASN1Encoding.DER));
			DERBitString value = new DERBitString(engine.sign());
			DERSequence certs = null;
			if (certificates != null && certificates.length > 0) {
				ASN1EncodableVector v = new ASN1EncodableVector();
				for (X509Certificate certificate : certificates) {
					v.add(org.bouncycastle.asn1.x509.Certificate.getInstance(certificate.getEncoded()));
				}
				certs = new DERSequence(v);
			}
			signature = new org.bouncycastle.asn1.ocsp.Signature(signatureAlgorithm.toAlgorithmIdentifier(), value, certs);
		} catch (SignatureException | IOException | CertificateEncodingException e) {
			throw new OCSPException("cannot sign the OCSP request: " + e.getMessage());
		}
	}

	private TBSRequest tbsRequest() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (Request request : requestList) {
			v.add(request.toRequest());
		}
		return new TBSRequest(requestorName == null ? null : requestorName.toBCGeneralName(), new DERSequence(v),
				(Extensions) null);
	}

	/** The DER encoding of the request (with its signature, if signed). */
	public byte[] getEncoded() throws CodingException {
		try {
			return new org.bouncycastle.asn1.ocsp.OCSPRequest(tbsRequest(), signature).getEncoded(ASN1Encoding.DER);
		} catch (IOException | RuntimeException e) {
			throw new CodingException("cannot encode the OCSP request: " + e.getMessage());
		}
	}
}
