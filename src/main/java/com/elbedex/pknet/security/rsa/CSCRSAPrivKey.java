package com.elbedex.pknet.security.rsa;

import com.elbedex.CSCClient;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * An RSA private key held by a Cloud Signature Consortium service: the credential ID, the
 * client and bearer that reach it, its authorization policy and the PIN, OTP and SAD that
 * authorize its use.
 */
public class CSCRSAPrivKey implements RSAPrivateKey
{
	private static final long serialVersionUID = 1L;

	private final CSCClient client;
	private final String bearer;
	private final String credentialID;
	private final String customerInfo;
	private final int policyAuthType;
	private final boolean onlineOTP;
	private final boolean valid;
	private final BigInteger modulus;
	private final String pin;
	private String otp;
	private String sad;

	/**
	 * @param policyAuthType Credential.noPolicy, pinPolicy or otpPolicy
	 * @param onlineOTP whether the service sends the OTP (credentials/sendOTP)
	 * @param valid whether the service reports the key enabled and its certificate valid
	 * @param modulus the modulus of the certificate's public key
	 * @param pin the PIN given at login, or null
	 */
	public CSCRSAPrivKey(CSCClient client, String bearer, String credentialID, String customerInfo, int policyAuthType,
	                     boolean onlineOTP, boolean valid, BigInteger modulus, String pin)
	{
		this.client = client;
		this.bearer = bearer;
		this.credentialID = credentialID;
		this.customerInfo = customerInfo;
		this.policyAuthType = policyAuthType;
		this.onlineOTP = onlineOTP;
		this.valid = valid;
		this.modulus = modulus;
		this.pin = pin;
	}

	/** The CSC signAlgo OID for an RSA signature over the given hash OID; null if unsupported. */
	public static String getSignAlgo(String hashOid)
	{
		switch (hashOid) {
		case "1.3.14.3.2.26":
			return "1.2.840.113549.1.1.5";    // sha1WithRSAEncryption
		case "2.16.840.1.101.3.4.2.1":
			return "1.2.840.113549.1.1.11";   // sha256WithRSAEncryption
		case "2.16.840.1.101.3.4.2.2":
			return "1.2.840.113549.1.1.12";   // sha384WithRSAEncryption
		case "2.16.840.1.101.3.4.2.3":
			return "1.2.840.113549.1.1.13";   // sha512WithRSAEncryption
		default:
			return null;
		}
	}

	public CSCClient getCSCClient()
	{
		return client;
	}

	public String getBearer()
	{
		return bearer;
	}

	public String getCredentialID()
	{
		return credentialID;
	}

	public String getCustomerInfo()
	{
		return customerInfo;
	}

	public int getPolicyAuthType()
	{
		return policyAuthType;
	}

	public boolean isOnlineOTP()
	{
		return onlineOTP;
	}

	public boolean isValid()
	{
		return valid;
	}

	public String getPIN()
	{
		return pin;
	}

	public String getOTP()
	{
		return otp;
	}

	public void setOTP(String otp)
	{
		this.otp = otp;
	}

	public String getSad()
	{
		return sad;
	}

	public void setSad(String sad)
	{
		this.sad = sad;
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	/** The exponent never leaves the service. */
	public BigInteger getPrivateExponent()
	{
		throw new UnsupportedOperationException("The private exponent of a CSC key is not available");
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return null;
	}

	public byte[] getEncoded()
	{
		return null;
	}
}
