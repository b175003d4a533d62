/*
 * Holds the outcome of checking one certificate's revocation state: a status number, a status code
 * and an info text, plus a verification mode, and the evidence behind it. That evidence is either
 * a CRL, as a parsed object or its URL, or an OCSP response, as its URL, production time, nonce,
 * responder ID, signature, algorithm and version, together with the Chain that was checked. Shared
 * preset instances are built once when the class loads, and their info texts come from decode.
 * Every field is reachable through a getter and most through a setter, so instances are filled in
 * step by step after construction.
 */
package com.elbedex.pknet;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509CRL;

import java.net.URL;
import java.util.Date;

import unnamed.CreateKeyStore;

class CertificateStatus
{

    /**
     * This array must stay declared above the presets that index it, because static fields are set
     * in textual order and a preset read earlier would see a null array.
     */
    private static final String[] encodedStrings = {
        decode(""),
        decode(""),
        decode(""),
    };

    /**
     * A single shared mutable instance, also reached through STATUS_SIX_OR_EMPTY, so a setter
     * called on it changes it for every holder of either name.
     */
    protected static final CertificateStatus EMPTY_STATUS = new CertificateStatus(0x0, 0, "");

    // a certificate that is good at the date asked (status 0)
    protected static final CertificateStatus STATUS_SIX_OR_EMPTY = EMPTY_STATUS;

    protected static final CertificateStatus STATUS_SIX = new CertificateStatus(
        0x0,
        6,
        encodedStrings[0]);

    protected static final CertificateStatus STATUS_SEVEN = new CertificateStatus(
        0x0,
        7,
        encodedStrings[1]);

    protected static final CertificateStatus STATUS_FIVE = new CertificateStatus(
        0x0,
        5,
        encodedStrings[2]);

    /**
     * Result value, set by every constructor; the presets use 0, 5, 6 and 7.
     */
    protected int certStatus;

    /**
     * Left at 0 by constructors that take no code argument.
     */
    protected int certStatusCode;

    protected String certStatusInfo;

    protected int verificationMode;

    protected URL crlUrl;

    protected X509CRL crl;

    protected URL ocspUrl;

    protected Date ocspProducedAt;

    protected byte[] ocspNonce;

    protected String ocspResponderID;

    protected byte[] ocspSignature;

    protected AlgorithmID ocspSigAlg;

    protected int ocspVersion;

    /**
     * Set only by the copy constructor or setChain, and null until then.
     */
    protected Chain chain = null;

    // XORs each character with a key cycling over five values
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length)
        {
            int key;
            // The key depends only on the position modulo 5, so index 7 gives 7 % 5 = 2 and key
            // 127, and index 10 starts the cycle again with 22.
            switch(index % 5)
            {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 47;
                    break;
            }
            // Applying the same XOR twice restores a character, so decode is its own inverse.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // intern returns the pooled instance, so equal decoded texts are the same object.
        return new String(chars).intern();
    }

    /**
     * Copies every field, but arrays, the CRL, the URLs, the Date and the Chain are assigned by
     * reference, so the copy and the source share those objects and a change to one shows in the
     * other.
     */
    public CertificateStatus(CertificateStatus chainStatus)
    {
        verificationMode = chainStatus.verificationMode;
        certStatus = chainStatus.certStatus;
        certStatusInfo = chainStatus.certStatusInfo;
        crl = chainStatus.crl;
        ocspUrl = chainStatus.ocspUrl;
        ocspProducedAt = chainStatus.ocspProducedAt;
        crlUrl = chainStatus.crlUrl;
        ocspNonce = chainStatus.ocspNonce;
        ocspResponderID = chainStatus.ocspResponderID;
        ocspSignature = chainStatus.ocspSignature;
        ocspSigAlg = chainStatus.ocspSigAlg;
        ocspVersion = chainStatus.ocspVersion;
        certStatusCode = chainStatus.certStatusCode;
        chain = chainStatus.chain;
    }

    public CertificateStatus(int verificationMode, int certStatus, String certStatusInfo)
    {
        this.verificationMode = verificationMode;
        this.certStatus = certStatus;
        this.certStatusInfo = certStatusInfo;
    }

    /**
     * Stores the status code without any CRL or URL evidence, leaving the OCSP fields null.
     */
    public CertificateStatus(int verificationMode, int certStatus, String certStatusInfo, int certStatusCode)
    {
        this.verificationMode = verificationMode;
        this.certStatus = certStatus;
        this.certStatusInfo = certStatusInfo;
        this.certStatusCode = certStatusCode;
        crl = null;
    }

    /**
     * Records a status backed by a CRL object, leaving certStatusCode at 0 and crlUrl null.
     */
    public CertificateStatus(int verificationMode, int certStatus, String certStatusInfo, X509CRL crl)
    {
        this.verificationMode = verificationMode;
        this.certStatus = certStatus;
        this.certStatusInfo = certStatusInfo;
        this.crl = crl;
    }

    public CertificateStatus(
        int verificationMode,
        int certStatus,
        String certStatusInfo,
        int certStatusCode,
        X509CRL crl)
    {
        this.verificationMode = verificationMode;
        this.certStatus = certStatus;
        this.certStatusInfo = certStatusInfo;
        this.certStatusCode = certStatusCode;
        this.crl = crl;
    }

    /**
     * Records where the CRL was fetched from rather than the CRL itself, so getCRL returns null
     * for such an instance.
     */
    public CertificateStatus(int verificationMode, int certStatus, String certStatusInfo, URL crlUrl)
    {
        this.verificationMode = verificationMode;
        this.certStatus = certStatus;
        this.certStatusInfo = certStatusInfo;
        this.crlUrl = crlUrl;
    }

    public int getCertStatus()
    {
        return certStatus;
    }

    public void setCertStatus(int certStatus)
    {
        this.certStatus = certStatus;
    }

    public String getCertStatusInfo()
    {
        return certStatusInfo;
    }

    public void setCertStatusInfo(String certStatusInfo)
    {
        this.certStatusInfo = certStatusInfo;
    }

    public int getVerificationMode()
    {
        return verificationMode;
    }

    public void setVerificationMode(int verificationMode)
    {
        this.verificationMode = verificationMode;
    }

    public void setCRL(X509CRL x509crl)
    {
        crl = x509crl;
    }

    public X509CRL getCRL()
    {
        return crl;
    }

    public URL getCRLUrl()
    {
        return crlUrl;
    }

    public void setOCSPProducedAt(Date date)
    {
        ocspProducedAt = date;
    }

    public Date getOCSPProducedAt()
    {
        return ocspProducedAt;
    }

    public void setOCSPUrl(URL ocspUrl)
    {
        this.ocspUrl = ocspUrl;
    }

    public URL getOCSPUrl()
    {
        return ocspUrl;
    }

    /**
     * When CreateKeyStore.controlFlag is false, a missing OCSP URL yields null instead of a text.
     */
    public String getOCSPUrlString()
    {
        URL url = ocspUrl;
        if(!CreateKeyStore.controlFlag)
        {
            if(url == null)
                return null;
            url = ocspUrl;
        }
        return url.toString();
    }

    /**
     * Returns the stored array itself, so changes made by the caller reach this status.
     */
    public byte[] getOCSPNonce()
    {
        return ocspNonce;
    }

    public void setOCSPNonce(byte[] ocspNonce)
    {
        this.ocspNonce = ocspNonce;
    }

    public String getOCSPResponderID()
    {
        return ocspResponderID;
    }

    public void setOCSPResponderID(String ocspResponderID)
    {
        this.ocspResponderID = ocspResponderID;
    }

    public byte[] getOCSPSignature()
    {
        return ocspSignature;
    }

    public void setOCSPSignature(byte[] ocspSignature)
    {
        this.ocspSignature = ocspSignature;
    }

    public AlgorithmID getOCSPSigAlg()
    {
        return ocspSigAlg;
    }

    public void setOCSPSigAlg(AlgorithmID ocspSigAlg)
    {
        this.ocspSigAlg = ocspSigAlg;
    }

    public int getOCSPVersion()
    {
        return ocspVersion;
    }

    public void setOCSPVersion(int ocspVersion)
    {
        this.ocspVersion = ocspVersion;
    }

    public int getCertStatusCode()
    {
        return certStatusCode;
    }

    public void setCertStatusCode(int certStatusCode)
    {
        this.certStatusCode = certStatusCode;
    }

    public Chain getChain()
    {
        return chain;
    }

    public void setChain(Chain chain)
    {
        this.chain = chain;
    }

}
