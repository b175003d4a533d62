/*
 * Stand-in for IAIK-TSP iaik.tsa.asn1.TimeStampToken: an RFC 3161 time-stamp token, a CMS ContentInfo
 * holding a SignedData whose content is a TSTInfo, parsed with BouncyCastle (ContentInfo, CMSSignedData).
 */
package iaik.tsa.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.tsa.TsaCodingException;

public class TimeStampToken {

	private final ContentInfo contentInfo;
	private final SignedData signedData;

	/** Reads a time-stamp token: a ContentInfo of type signedData. */
	public TimeStampToken(ASN1Object obj) throws TsaCodingException {
		try {
			// parsed from the encoding, so BouncyCastle sees tagged parts as read, not as built
			contentInfo = ContentInfo.getInstance(DerCoder.encode(obj));
			signedData = new SignedData(new CMSSignedData(contentInfo));
		} catch (org.bouncycastle.cms.CMSException | CMSException | RuntimeException e) {
			throw new TsaCodingException("not a time-stamp token: " + e.getMessage());
		}
	}

	/** The token as ASN.1 object (its ContentInfo). */
	public ASN1Object toASN1Object() throws CMSException {
		try {
			return DerCoder.fromASN1(contentInfo);
		} catch (RuntimeException e) {
			throw new CMSException("cannot encode the time-stamp token: " + e.getMessage());
		}
	}

	/** The TSTInfo the token signs. */
	public TSTInfo getTSTInfo() throws TsaCodingException {
		CMSSignedData cms = signedData.toCMSSignedData();
		if (!TSTInfo.id_ct_TSTInfo.getID().equals(cms.getSignedContentTypeOID())) {
			throw new TsaCodingException("the token content is not a TSTInfo but " + cms.getSignedContentTypeOID());
		}
		try {
			ASN1OctetString content = ASN1OctetString.getInstance(
					org.bouncycastle.asn1.cms.SignedData.getInstance(contentInfo.getContent()).getEncapContentInfo().getContent());
			return new TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo.getInstance(content.getOctets()));
		} catch (RuntimeException e) {
			throw new TsaCodingException("bad TSTInfo: " + e.getMessage());
		}
	}

	/** The content: the SignedData. */
	public SignedData getContent() {
		return signedData;
	}
}
