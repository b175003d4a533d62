/*
 * Stand-in for IAIK-XAdES iaik.xml.crypto.xades.timestamp.TimeStampToken: the view of a time-stamp token
 * that XAdES validation uses (TSA signature, TSA certificate, serial number, time).
 */
package iaik.xml.crypto.xades.timestamp;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {

	/** True if the TSA's signature verifies with this certificate (and the token names it as signer). */
	boolean validateSignature(X509Certificate tsaCertificate) throws SignatureException;

	/** The TSA certificate carried in the token, null if it is not included. */
	X509Certificate getTSACertificate();

	BigInteger getSerialNumber();

	/** The time of the time stamp (genTime). */
	Date getTime();
}
