/*
 * Represents one signing credential: an id, a label, an RSA private key, its X.509 certificate and
 * chain, and flags that control the PIN, credential PIN/OTP and second-factor prompts. The
 * certificate getters read m_certificate directly, so setCertificate must have run before any of
 * them, and setCertificate also derives the display common name. The credential-PIN, policy and
 * second-auth methods branch on the key's runtime type. Remote keys keep a signer PIN, CSC keys
 * keep an OTP and a policy type, and other keys report no policy. sendOTP makes an OTP request
 * through the CSC key's client, using the session bearer taken from the PKNet properties.
 */
package com.elbedex.pknet;

import com.elbedex.CSCClient;
import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;
import com.elbedex.pknet.security.rsa.RSAPrivKey;
import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import net.minidev.json.JSONObject;

/** The interface for operations with credential (certificate and related key)
 */
public class Credential
{
	//Policy signerPIN or OTPmanaged 
    public static final int enablePolicy = 0;
    
    // Policy signerPIN or OTPoff-line or unknown
    public static final int disablePolicy = 1;

    // No Policy 
    public static final int noPolicy = 0;

    // At signerPIN policy
    public static final int pinPolicy = 1;

    // At OTP policy
    public static final int otpPolicy = 2;

    // At CSC authentication always
    public static final int authAlways = 0;

    // At CSC policy authentication 
    public static final int authForPolicyCanghe = 1;

	/**
	 * These are used by verifyExpiration to turn a millisecond difference into whole units: 60,000
	 * per minute, 3,600,000 per hour and 86,400,000 per day.
	 */
	public static final long MILLISECS_PER_MINUTE = 1000*60;
	public static final long MILLISECS_PER_HOUR = MILLISECS_PER_MINUTE * 60;
	public static final long MILLISECS_PER_DAY = MILLISECS_PER_HOUR * 24;
    
	protected byte []m_id;
	protected String m_Label;
	protected String m_CommonName;
    protected RSAPrivateKey m_key;
    protected X509Certificate m_certificate;
    protected X509Certificate[] m_chain;
	/**
	 * m_askCredPin gates the credential PIN and policy methods. While it is false, askForCredPin
	 * returns false and getPolicyAuthType returns noPolicy, whatever the key holds.
	 */
	protected boolean m_askPin;
	protected boolean m_askCredPin;
	protected boolean m_verifiedExpiration;
	protected boolean m_ask2ndAuth;
	/**
	 * This is only stored and returned here; isSendOTPRequired derives its answer from the key
	 * instead.
	 */
	protected int m_sendOTPRequired;
	protected String m_otpId;
	protected String m_otpProvider;

    protected Credential(byte[] id, byte[] label, RSAPrivateKey key, boolean usePin)
    {
        // The id is cloned, so later changes to the caller's array do not reach this credential.
        m_id = id.clone();
        // With no label bytes, the id bytes are decoded with the platform default charset and used
        // as the label.
        if(label != null)
            m_Label = new String(label);
        else
            m_Label = new String(id);
        m_key = key;
        m_askPin = usePin;
		m_askCredPin = false;
		m_verifiedExpiration = false;
		// Every constructor starts with second-factor prompting on, expiration unchecked and
		// sendOTP at noSendOTPRequired.
		m_ask2ndAuth = true;
		m_sendOTPRequired = ICredentials.noSendOTPRequired;
    }

    // The constructor with a textual label
    protected Credential(byte[] cred_id, String label, RSAPrivateKey key, boolean usePin)
    {
        m_id = cred_id.clone();
        m_Label = label;
        m_key = key;
        m_askPin = usePin;
		m_askCredPin = false;
		m_verifiedExpiration = false;
		m_ask2ndAuth = true;
		m_sendOTPRequired = ICredentials.noSendOTPRequired;
    }


    // The constructor with credential PIN management
	protected Credential(byte[] cred_id, String label, RSAPrivateKey key,
		boolean usePin, boolean askCredPin)
    {
        m_id = cred_id.clone();
        m_Label = label;
        m_key = key;
        m_askPin = usePin;
		m_askCredPin = askCredPin;
		m_verifiedExpiration = false;
		m_ask2ndAuth = true;
		m_sendOTPRequired = ICredentials.noSendOTPRequired;
    }    

    // The constructor with credential PIN management and OTP settings
	protected Credential(byte[] cred_id, String label, RSAPrivateKey key, boolean usePin, boolean askCredPin, String otpId, String otpProvider)
    {
        // Only this constructor sets the OTP id and provider; the others leave them null.
        m_id = cred_id.clone();
        m_Label = label;
        m_key = key;
        m_askPin = usePin;
		m_askCredPin = askCredPin;
		m_verifiedExpiration = false;
		m_ask2ndAuth = true;
		m_sendOTPRequired = ICredentials.noSendOTPRequired;
		m_otpId = otpId;
		m_otpProvider = otpProvider;
    }    

    public boolean[] getKeyUsage()
    {
        return m_certificate.getKeyUsage();
    }

	public  String getAlias()
    {
        return m_Label;
    }
    
    protected void setCertificate(X509Certificate cert)
    {
        m_certificate = cert;
        // The common name is derived only when the subject DN is an IAIK Name; otherwise
        // m_CommonName keeps its previous value.
        Principal p = m_certificate.getSubjectDN();
        if(p instanceof Name)
        {
            Name n = (Name) p;
            m_CommonName = n.getRDN(ObjectID.commonName);
			// If the CN is missing, it falls back to "surname given", skipping empty parts: sn=A
			// and givenName=B give "A B", and sn=A alone gives "A".
			if((m_CommonName == null) || (m_CommonName.length()==0))
			{
				m_CommonName = "";
				String sn = n.getRDN(ObjectID.surName);
				String g = n.getRDN(ObjectID.givenName);
				if((sn != null)&&(sn.length() > 0))
					m_CommonName += sn;
				if((g != null)&&(g.length() > 0))
				{
					if(m_CommonName.length() > 0)
						m_CommonName += " ";
					m_CommonName += g;
				}
			}

			// If neither a CN nor a surname or given name is present, the full subject DN string
			// is used.
			if((m_CommonName == null) || (m_CommonName.length()==0))
				m_CommonName = m_certificate.getSubjectDN().toString();
        }
    }

    protected void setChain(X509Certificate[] chain)
    {
        m_chain = chain;
    }
    
    public String getIssuedByDN()
    {
        return m_certificate.getIssuerDN().getName();
    }
    
    public String getSerialNumber()
    {
        return m_certificate.getSerialNumber().toString();
    }
    
    public String getFiscalCode()
    {
        String fiscalCode = null;
        String SN = null;
        // DNParser returns "" for absent attributes, so CN is never null here.
        DNParser dnParser = new DNParser(m_certificate.getSubjectDN().getName());
        String CN = dnParser.get("CN");
        int firstSlash = 0;
        int secondSlash = 0;
        int thirdSlash = 0;
        //check for a CS context
        firstSlash = CN.indexOf("/");
        secondSlash = CN.indexOf("/", firstSlash + 1);
        thirdSlash = CN.indexOf("/", secondSlash + 1);
        // The CN form needs three slashes, the first past index 0, with exactly 16 characters
        // between the second and third. For example, "x/y/ABCDEFGHIJKLMNOP/z" has slashes at 1, 3
        // and 20, and 20-3-1=16, so "ABCDEFGHIJKLMNOP" is returned.
        if((firstSlash > 0) & (secondSlash > 0) & (thirdSlash > 0) & (thirdSlash - secondSlash - 1 == 16))
            fiscalCode = CN.substring(secondSlash + 1, thirdSlash);
        else
        {
            SN = dnParser.get("SERIALNUMBER");
            // A certificate with neither the CN form nor a SERIALNUMBER yields "" rather than
            // null.
            if ((SN == null) || (SN.length() == 0))
                return "";
            else
            {
                String tmp;
                //check for 2byte countryCode
                tmp = SN.substring(2, 3);
                if (tmp.equals(":"))
                {
                    tmp = SN.substring(0, 2);
                    fiscalCode = SN.substring(3);
                }
                else
                {
                    // A '-' at index 5 means the first six characters are dropped, so
                    // "ABCDE-12345" gives "12345". A serial number matching neither pattern is
                    // returned whole.
                    tmp = SN.substring(5, 6);
                    if (tmp.equals("-"))
                    {
                        tmp = SN.substring(3, 5);
                        fiscalCode = SN.substring(6);
                    }
                    else
                        fiscalCode = SN;
                }
            }
        }
        return fiscalCode;
    }

    public String getOrg() 
    {
        // The result is "" when the subject has no O attribute.
        DNParser dnp = new DNParser(m_certificate.getSubjectDN().getName());		
		return dnp.get("O");
    }
    
    public String getIssuedToDN()
    {
        return m_certificate.getSubjectDN().getName();
    }
        
    public String getCommonName()
    {
        return m_CommonName;
    }
    
    public Date getExpDate()
    {
        return m_certificate.getNotAfter();
    }

    public Date getStrDate()
    {
        return m_certificate.getNotBefore();
    }
    
    protected boolean askForPin()
    {
        return m_askPin;
    }
    
    protected void setAskForPin(boolean use)
    {
        m_askPin = use;
    }

	/**
	 * A true result means a credential secret is still missing. That is the case for a remote key
	 * with an empty signer PIN, or for a CSC key under otpPolicy with a blank OTP.
	 */
	public boolean askForCredPin()
    {
		if (!m_askCredPin)
			return false;
		if (m_key instanceof RemoteRSAPrivKey) {
            String pin = ((RemoteRSAPrivKey)m_key).getSignerPIN();
            return (pin == null) || (pin.length() == 0);
        }
        if (m_key instanceof CSCRSAPrivKey) {
            CSCRSAPrivKey cscKey = (CSCRSAPrivKey)m_key;
            return (cscKey.getPolicyAuthType() == otpPolicy) && (cscKey.getOTP() == null || "".equals(cscKey.getOTP().trim()));
        }
        return false;
    }

	/**
	 * The given pin is stored as the signer PIN or OTP only when none is stored yet. The method
	 * then reports whether one is still missing, so passing null or "" to a remote key without a
	 * PIN returns true.
	 */
	public boolean askForCredPin(String pin)
    { 
    	if (!m_askCredPin)
            return false;
        if (m_key instanceof RemoteRSAPrivKey) {
            RemoteRSAPrivKey key = (RemoteRSAPrivKey)m_key;
            String signPin = key.getSignerPIN();
            if ((signPin == null) || (signPin.length() == 0)) {
                signPin = pin;
                key.setSignerPIN(pin);
            }
            return (signPin == null) || (signPin.length() == 0);
        }
        if (m_key instanceof CSCRSAPrivKey) {
            CSCRSAPrivKey cscKey = (CSCRSAPrivKey)m_key;
            // CSC keys below otpPolicy never store the pin. Above otpPolicy the pin is stored, but
            // the result is false, since only policy exactly otpPolicy can return true.
            if (cscKey.getPolicyAuthType() < otpPolicy)
                return false;

            String otp = cscKey.getOTP();
            if ((otp == null) || ("".equals(otp.trim()))) {
                otp = pin;
                cscKey.setOTP(pin);
            }
            return (cscKey.getPolicyAuthType() == otpPolicy) && (otp == null || "".equals(otp.trim()));
        }
        return false;
    }

	protected void setAskForCredPin(boolean use)
    {
		// Passing true clears the stored signer PIN or OTP, so the next askForCredPin() reports it
		// missing. Passing false does nothing, and m_askCredPin itself is never changed here.
		if (use) {
	        if (m_key instanceof RemoteRSAPrivKey)
	            ((RemoteRSAPrivKey)m_key).setSignerPIN(null);
	        else if (m_key instanceof CSCRSAPrivKey)
	            ((CSCRSAPrivKey)m_key).setOTP(null);
        }
	}

	public int getPolicyAuthType() 
    { 
    	// noPolicy is also returned for key types other than the remote and CSC ones.
    	if (!m_askCredPin)
        	return noPolicy;
    
    	// The key's value is returned as is, for comparison with noPolicy, pinPolicy and
    	// otpPolicy.
    	if (m_key instanceof RemoteRSAPrivKey)
    		return ((RemoteRSAPrivKey)m_key).getPolicyAuthType();
        else if (m_key instanceof CSCRSAPrivKey)
            return ((CSCRSAPrivKey)m_key).getPolicyAuthType();
        return noPolicy;
    }

    public RSAPrivateKey getPrivateKey()
    {
        return m_key;
    }

    public boolean isVerifiedExpiration() 
    { 
        return m_verifiedExpiration; 
    }

    public void setVerifiedExpiration(boolean value) 
    { 
		m_verifiedExpiration = value; 
	}

    // 2ndAuth policy
    public boolean askFor2ndAuth() 
    { 
    	// setAskFor2ndAuth(false) turns off the second-factor prompt regardless of the key.
    	if (!m_ask2ndAuth)
    		return false;
    		
    	// The RSAPrivKey check comes first, so a key matching it takes its always-auth flag and
    	// never reaches the CSC branch. CSC keys require a second factor only under exactly
    	// otpPolicy.
    	if (m_key instanceof RSAPrivKey)
    		return ((RSAPrivKey)m_key).isAlwaysAuth();
        else if (m_key instanceof CSCRSAPrivKey) 
        {
        	if (m_key != null &&
        		((CSCRSAPrivKey)m_key).getPolicyAuthType() == otpPolicy)
            {
                return true;
            }
            else
            	return false;
		}        
        else
        	return false;
    }

    // 2ndAuth policy
    public void setAskFor2ndAuth(boolean bAsked) 
    { 
		m_ask2ndAuth = bAsked; 
	}

	public X509Certificate getCertificate()
    {
    	return m_certificate;    
    }
    
	public X509Certificate[] getCertificateChain()
    {
    	return m_chain;
    }

	public int getSendOTPRequired() {
		return m_sendOTPRequired;
	}

	public void setSendOTPRequired(int sendOTPRequired) {
		m_sendOTPRequired = sendOTPRequired;
	}

	public String getOtpId() {
		return m_otpId;
	}

	public void setOtpId(String otpId) {
		m_otpId = otpId;
	}

	public String getOtpProvider() {
		return m_otpProvider;
	}

	public void setOtpProvider(String otpProvider) {
		m_otpProvider = otpProvider;
	}

	/**
     * Verifies if the given credential expiration is minor than the given days
     * @param warningDays number of days to check
     * @return an empty string if the cert is not expiring within warningDays, otherwise the expiring message
     */
    public String verifyExpiration(int warningDays) {
    	// Zero or negative warningDays return "" without marking the credential as verified. A
    	// certificate whose expiry is not after now also returns "".
    	if (warningDays > 0) {
    		setVerifiedExpiration(true);
    		Date now = new Date();
    		Date expDate = getExpDate();
    		
    		if (expDate.after(now)) {
    			Calendar cNow = Calendar.getInstance();
    			Calendar cExp = Calendar.getInstance();
    			cNow.setTime(now);
    			cExp.setTime(expDate);
    			//for millis, consider the offset (differents timezones, daylight saving time, ...)
    			long expTime = cExp.getTimeInMillis() + cExp.getTimeZone().getOffset(cExp.getTimeInMillis());
    			long nowTime = cNow.getTimeInMillis() + cNow.getTimeZone().getOffset(cNow.getTimeInMillis());
    			long diff = expTime - nowTime; 
				// Integer division truncates. For example, 2.5 days (216,000,000 ms) gives
				// diffDays 2 and diffHours 60.
				long diffDays = diff / MILLISECS_PER_DAY;
				long diffHours = diff / MILLISECS_PER_HOUR;
				String displayNumber = null;
				String bundleCode = null;
				// With warningDays 30, 45 days left gives no message, while 10 days gives
				// "expiring.days" with 10. Less than a day but at least an hour uses the hour
				// codes, and under an hour gives "".
				if (diffDays > 0 && diffDays <= warningDays) {
					displayNumber = String.valueOf(diffDays); 
					bundleCode = diffDays > 1 ? "expiring.days" : "expiring.day";
				}
				else if (diffHours > 0 && diffDays < 1) {
					displayNumber = String.valueOf(diffHours); 
					bundleCode = diffHours > 1 ? "expiring.hours" : "expiring.hour";
				}
				if (bundleCode!=null) {
					// The bundle text's "%1" is replaced by the number. As a regex, "%1" matches
					// literally, and the replacement is only digits.
					return PKNet.getBundle("com.elbedex.pknet.gui.PkNetDialogResourceBundle").getString(bundleCode).replaceAll("%1", displayNumber);
				}
    		}
    	}
    	return "";
    }
    
	/**
     * Checks if send OTP request is required 
     * @return true if the credential uses Cloud Signature Consortium (CSC) API and
     * required the OTP autorization 
     */
    public boolean isSendOTPRequired() {
		// The result is true only for a CSC key whose policy is at least otpPolicy and that
		// reports online OTP.
		if (m_key == null || !(m_key instanceof CSCRSAPrivKey))
			return false;
		CSCRSAPrivKey key = (CSCRSAPrivKey) m_key;
		if (key.getPolicyAuthType() < otpPolicy)
			return false;
		return key.isOnlineOTP();
	}

    /**
     * Sends an OTP authorization request
     * @throws PKNetException an error occurs while sending the OTP through a CSC API 
     */
    public void sendOTP() throws PKNetException {
		// The checks run in this order: null key (275), key not CSC (295), no CSCBearer property
		// (275), then policy or online OTP not met (275).
		if (m_key == null) {
			PKNet.errorTrace("An error occurred while trying to send the OTP: CSCRSAPrivKey is null");
			throw new PKNetException(275, "key is null");
		}
		if (!(m_key instanceof CSCRSAPrivKey)) {
			PKNet.errorTrace("An error occurred while trying to send the OTP: invalid key type");
			throw new PKNetException(295, "Invalid key type");
		}
		String bearer = PKNet.getProperty("CSCBearer", null);
		if (bearer == null || "".equals(bearer.trim())) {
			PKNet.errorTrace("An error occurred while trying to send the OTP: CSC session unavailable");
			throw new PKNetException(275, "CSC session unavailable");
		}
		
		CSCRSAPrivKey key = (CSCRSAPrivKey) m_key;
		if (key.getPolicyAuthType() < otpPolicy || !key.isOnlineOTP())
 		{
			PKNet.trace("Unable to perform CSC sendOTP for credential "+key.getCredentialID()+" - OTP policy: "+key.getPolicyAuthType()+" , isOnlineOTP: "+key.isOnlineOTP());
			throw new PKNetException(275, "Invalid key policy");
		}
		
		JSONObject jsonResult = null;
		try {
			// This sends the bearer, the credential id and the optional CustomerInfo property. Any
			// exception is rethrown as code 257, with the cause only traced.
			jsonResult = key.getCSCClient().credentialsSendOTP(bearer, key.getCredentialID(), PKNet.getProperty("CustomerInfo", null));
		}
		catch (Exception e) {
			PKNet.errorTrace("An error occurred while sending the OTP", e);
			throw new PKNetException(257, "An error occurred");
		}
		// A null result is treated as success. An error response maps to 257, with "Invalid CSC
		// session" used for invalid_session_key.
		if (jsonResult != null && CSCClient.isErrorResponse(jsonResult)) {
			PKNet.errorTrace("An error occurred while sending the OTP: "+jsonResult);
			String errString = "An error occurred";
			String errCode = (String) jsonResult.get("error");
			if ("invalid_session_key".equals(errCode))
				errString = "Invalid CSC session";
			throw new PKNetException(257, errString);
		}
		
	}

}
