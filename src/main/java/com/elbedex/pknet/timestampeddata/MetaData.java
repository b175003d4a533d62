package com.elbedex.pknet.timestampeddata;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.IA5String;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.io.IOException;

/**
 * The MetaData of an RFC 5544 TimeStampedData:
 * <pre>
 * MetaData ::= SEQUENCE {
 *   hashProtected        BOOLEAN,
 *   fileName             UTF8String OPTIONAL,
 *   mediaType            IA5String OPTIONAL,
 *   otherMetaData        Attributes OPTIONAL }
 * </pre>
 * When hashProtected is true, the DER encoding of the MetaData is hashed before the data.
 */
public class MetaData
{
	protected boolean hashProtected;
	protected String fileName;
	protected String mediaType;
	protected ASN1Object otherMetaData;

	/**
	 * @param hashProtected whether the time stamps cover the meta data
	 * @param dataType the MIME type of the data, or null
	 * @param charSet the charset of the data, or null; it is added to the media type as its charset parameter
	 *            (to "text/plain" when no type is given, as in RFC 2045)
	 * @param fileName the name of the file the data comes from, or null
	 */
	MetaData(boolean hashProtected, String dataType, String charSet, String fileName) {
		this.hashProtected = hashProtected;
		this.fileName = fileName;
		mediaType = dataType != null && dataType.length() > 0 ? dataType : null;
		if (charSet != null && charSet.length() > 0)
			mediaType = (mediaType != null ? mediaType : "text/plain") + "; charset=" + charSet;
	}

	/** Reads the MetaData from the content of its SEQUENCE. */
	MetaData(DerInputStream der) throws IOException {
		hashProtected = der.readBoolean();
		if (der.nextTag() == 12)
			fileName = der.readString();
		if (der.nextTag() == 22)
			mediaType = der.readString();
		if (der.nextTag() == 17) {
			try {
				otherMetaData = DerCoder.decode(der);
			}
			catch (CodingException e) {
				throw new IOException("Bad otherMetaData: " + e.getMessage());
			}
		}
	}

	public boolean isHashProtected() {
		return hashProtected;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE result = new SEQUENCE();
		result.addComponent(new BOOLEAN(hashProtected));
		if (fileName != null)
			result.addComponent(new UTF8String(fileName));
		if (mediaType != null)
			result.addComponent(new IA5String(mediaType));
		if (otherMetaData != null)
			result.addComponent(otherMetaData);
		return result;
	}
}
