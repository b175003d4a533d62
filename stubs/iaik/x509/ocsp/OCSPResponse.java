/*
 * Stand-in for IAIK-JCE iaik.x509.ocsp.OCSPResponse: an RFC 6960 OCSP response (status and, when
 * successful, the response bytes), parsed with BouncyCastle's asn1.ocsp classes. The only supported
 * response type is id-pkix-ocsp-basic, read as a BasicOCSPResponse.
 */
package iaik.x509.ocsp;

import org.bouncycastle.asn1.ocsp.ResponseBytes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

public class OCSPResponse {

	private static final String[] STATUS_NAMES = { "successful", "malformedRequest", "internalError", "tryLater",
			null, "sigRequired", "unauthorized" };

	private int responseStatus;
	private ObjectID responseType;
	private BasicOCSPResponse response;

	/** Parses a DER encoded OCSP response. */
	public OCSPResponse(byte[] encoded) throws CodingException, UnknownResponseException {
		init(encoded);
	}

	/** Reads an OCSP response from its ASN.1 structure. */
	public OCSPResponse(ASN1Object obj) throws CodingException, UnknownResponseException {
		byte[] encoded;
		try {
			encoded = DerCoder.encode(obj);
		} catch (RuntimeException e) {
			throw new CodingException("not an OCSP response: " + e.getMessage());
		}
		init(encoded);
	}

	private void init(byte[] encoding) throws CodingException, UnknownResponseException {
		org.bouncycastle.asn1.ocsp.OCSPResponse parsed;
		ResponseBytes bytes;
		try {
			parsed = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(encoding);
			responseStatus = parsed.getResponseStatus().getIntValue();
			bytes = parsed.getResponseBytes();
		} catch (RuntimeException e) {
			throw new CodingException("not an OCSP response: " + e.getMessage());
		}
		if (bytes == null) {
			return;
		}
		responseType = new ObjectID(bytes.getResponseType().getId());
		if (!responseType.equals(BasicOCSPResponse.responseType)) {
			throw new UnknownResponseException("unsupported OCSP response type " + responseType);
		}
		response = new BasicOCSPResponse(bytes.getResponse().getOctets());
	}

	/** 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
	public int getResponseStatus() {
		return responseStatus;
	}

	public String getResponseStatusName() {
		String name = responseStatus >= 0 && responseStatus < STATUS_NAMES.length ? STATUS_NAMES[responseStatus] : null;
		return name != null ? name : "unknown status " + responseStatus;
	}

	/** The response type (id-pkix-ocsp-basic), null if the response has no response bytes. */
	public ObjectID getResponseType() {
		return responseType;
	}

	/** The response: a BasicOCSPResponse, null if the response has no response bytes. */
	public Object getResponse() {
		return response;
	}
}
