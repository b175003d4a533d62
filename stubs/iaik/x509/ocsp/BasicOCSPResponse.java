/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.BasicOCSPResponse: the RFC 6960 BasicOCSPResponse (signed response
 * data with one single response per certificate), parsed with BouncyCastle's asn1.ocsp classes and verified
 * through the JCA.
 */
package iaik.x509.ocsp;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

public class BasicOCSPResponse {

	/** id-pkix-ocsp-basic. */
	public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");

	/** id-pkix-ocsp-nonce. */
	private static final String NONCE = "1.3.6.1.5.5.7.48.1.2";

	private final org.bouncycastle.asn1.ocsp.BasicOCSPResponse response;
	private final Date producedAt;
	private final List<SingleResponse> singleResponses = new ArrayList<>();
	private final X509Certificate[] certificates;

	/** Parses a DER encoded BasicOCSPResponse. */
	BasicOCSPResponse(byte[] encoded) throws CodingException {
		try {
			response = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(encoded);
			ResponseData data = response.getTbsResponseData();
			producedAt = data.getProducedAt().getDate();
			for (ASN1Encodable single : data.getResponses()) {
				singleResponses.add(new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(single)));
			}
			List<X509Certificate> list = new ArrayList<>();
			if (response.getCerts() != null) {
				for (ASN1Encodable cert : response.getCerts()) {
					list.add(new X509Certificate(cert.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
				}
			}
			certificates = list.toArray(new X509Certificate[0]);
		} catch (RuntimeException | ParseException | IOException | CertificateException e) {
			throw new CodingException("not a BasicOCSPResponse: " + e.getMessage());
		}
	}

	/** The response extension with this OID, null if absent. */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		Extension extension = findExtension(oid.getID());
		return extension == null ? null : V3Extension.getInstance(extension);
	}

	/** The single response for this certificate, null if the response has none. */
	public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
		for (SingleResponse single : singleResponses) {
			if (single.getCertID().equals(reqCert.getCertID())) {
				return single;
			}
		}
		return null;
	}

	public boolean containsCertificates() {
		return certificates.length > 0;
	}

	/** The certificates sent with the response (the responder's normally first), an empty array if none. */
	public X509Certificate[] getCertificates() {
		return certificates.clone();
	}

	/**
	 * Verifies the signature over the response data with this public key.
	 *
	 * @throws SignatureException if the signature does not verify
	 */
	public void verify(PublicKey key) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
		Signature engine = Signature.getInstance(getSignatureAlgorithm().getImplementationName());
		engine.initVerify(key);
		try {
			engine.update(response.getTbsResponseData().getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new SignatureException("cannot encode the response data: " + e.getMessage());
		}
		if (!engine.verify(getSignature())) {
			throw new SignatureException("the OCSP response signature does not verify");
		}
	}

	public Date getProducedAt() {
		return producedAt;
	}

	/** The value of the nonce extension, null if the response has none. */
	public byte[] getNonce() throws X509ExtensionInitException {
		Extension extension = findExtension(NONCE);
		if (extension == null) {
			return null;
		}
		try {
			return ASN1OctetString.getInstance(extension.getParsedValue()).getOctets();
		} catch (RuntimeException e) {
			throw new X509ExtensionInitException("bad OCSP nonce: " + e.getMessage());
		}
	}

	public ResponderID getResponderID() {
		return new ResponderID(response.getTbsResponseData().getResponderID());
	}

	public byte[] getSignature() {
		return response.getSignature().getBytes();
	}

	public AlgorithmID getSignatureAlgorithm() {
		return new AlgorithmID(response.getSignatureAlgorithm());
	}

	/** The version: 1 for v1. */
	public int getVersion() {
		return response.getTbsResponseData().getVersion().intValueExact() + 1;
	}

	private Extension findExtension(String oid) {
		Extensions extensions = response.getTbsResponseData().getResponseExtensions();
		ASN1ObjectIdentifier id = ASN1ObjectIdentifier.tryFromID(oid);
		return extensions == null || id == null ? null : extensions.getExtension(id);
	}
}
