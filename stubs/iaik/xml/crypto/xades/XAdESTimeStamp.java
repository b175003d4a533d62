/*
 * Stand-in for IAIK-XAdES iaik.xml.crypto.xades.XAdESTimeStamp: a XAdES time-stamp property of an XML
 * signature. Interface only; an implementation validates the time-stamped XML data and gives the token.
 */
package iaik.xml.crypto.xades;

import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

public interface XAdESTimeStamp {

	/** Checks that the token's message imprint matches the time-stamped XML data. */
	boolean validate(DOMValidateContext context) throws XMLSignatureException;

	TimeStampToken getTimeStampToken();
}
