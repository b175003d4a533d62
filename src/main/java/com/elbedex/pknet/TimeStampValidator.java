/*
 * Checks a XAdES time stamp and returns the outcome as a TimeStamp object; validateTimeStamp never
 * throws. It first validates the XAdES structure (code 1284 on failure), then checks the token
 * signature against the token's own TSA certificate (code 1281). Next it copies the serial number
 * and generation time. When an inherited path validator is set, it builds the TSA certificate
 * chain, and when the chain is sound and a revocation checker is set, it checks revocation. The
 * resulting status goes into a Signer. Any error is stored in the returned object as a code and a
 * message.
 */
package com.elbedex.pknet;

import iaik.x509.X509Certificate;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.util.Date;

import javax.xml.crypto.dsig.dom.DOMValidateContext;

class TimeStampValidator extends TimeStamping
{

    protected TimeStampValidator(boolean certReq, int timeout, PathValidator pathValidator, RevocationChecker revocationChecker, String url, String path, String port, String policy)
        throws PKNetException
    {
        // Forwards its own arguments and passes null in two parent slots.
        super(certReq, timeout, null, pathValidator, revocationChecker, null, url, path, port, policy);
    }

    protected TimeStamp validateTimeStamp(DOMValidateContext context, XAdESTimeStamp xadesTimeStamp, Date date)
    {
        TimeStamp timestamp = new TimeStamp();
        PKNet.trace(strings[1]);
        try
        {
            if(!xadesTimeStamp.validate(context))
                throw new PKNetException(1284, strings[4]);
            TimeStampToken timestamptoken = xadesTimeStamp.getTimeStampToken();
            if(!timestamptoken.validateSignature(timestamptoken.getTSACertificate()))
                throw new PKNetException(1281, strings[2]);
            // These defaults stay in force when there is no path validator or revocation checker,
            // and verificationMode stays 0 when the chain already fails.
            int verificationMode = 0;
            int certStatus = 0;
            String certStatusInfo = "";
            timestamp.setSerialNumber(timestamptoken.getSerialNumber().toString());
            timestamp.setGenTime(timestamptoken.getTime());
            // Without a caller date, the chain and revocation are judged at the token's generation
            // time.
            if(date == null)
                date = timestamp.getGenTimeDate();
            // Re-encodes the TSA certificate into the iaik X509Certificate type handed to the path
            // validator.
            X509Certificate x509certificate = new X509Certificate(timestamptoken.getTSACertificate().getEncoded());
            if(pathValidator != null)
            {
                Chain chain = pathValidator.validate(2, null, null, null, null, x509certificate, date, true);
                // A nonzero chain status counts as a failure, and the revocation check is then
                // skipped.
                if(chain.getCertStatus() != 0)
                {
                    // The chain itself is already invalid: report its status
                    certStatus = chain.getCertStatus();
                    certStatusInfo = chain.getCertStatusInfo();
                } else
                if(revocationChecker != null)
                {
                    CertificateStatus certificatestatus = revocationChecker.getStatus(chain.getChain(), date, PKNet.getProperty(strings[0], true));
                    verificationMode = certificatestatus.getVerificationMode();
                    certStatus = certificatestatus.getCertStatus();
                    certStatusInfo = certificatestatus.getCertStatusInfo();
                }
            }
            // Only the TSA certificate and the three status values are filled in; every other slot
            // is null or 0.
            Signer signer = new Signer(0, null, x509certificate, verificationMode, certStatus, certStatusInfo, null, null, null, null, null, null, null, null, null, null, 0, null, null, 0, null, 0, null, null, null);
            timestamp.setSigner(signer);
            // Only the TSP token implementation exposes a policy ID, so other token types leave
            // the policy unset.
            if(timestamptoken instanceof TSPTimeStampTokenImpl)
                timestamp.setPolicyId(((TSPTimeStampTokenImpl)timestamptoken).getTimeStampToken().getTSTInfo().getTSAPolicyID().getID());
            PKNet.trace(strings[3]);
        }
        catch(PKNetException pknetexception)
        {
            PKNet.errorTrace(pknetexception.getMessage());
            // The exception keeps its own code, such as 1284 or 1281 above. Serial number and time
            // may already be set alongside the error.
            timestamp.setErrorCode(pknetexception.getErrorCode());
            timestamp.setErrorMessage(pknetexception.getMessage());
        }
        catch(Exception exception)
        {
            PKNet.errorTrace(exception.getMessage());
            // Any other exception, for example from certificate encoding, is mapped to 1281.
            timestamp.setErrorCode(1281);
            timestamp.setErrorMessage(exception.getMessage());
        }
        return timestamp;
    }

    private static final String strings[];

    static 
    {
        String encoded[] = {
            "", "", "", "", ""
        };
        // Index-aligned with encoded, as in the connection class, but with its own key values.
        strings = new String[encoded.length];
        for(int n = 0; n < encoded.length; n++)
            strings[n] = decode(encoded[n]);
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int k = 0; k < ac.length; k++)
        {
            int key;
            switch(k % 5)
            {
            case 0:
                key = 28;
                break;
            case 1:
                key = 75;
                break;
            case 2:
                key = 42;
                break;
            case 3:
                key = 36;
                break;
            default:
                key = 8;
                break;
            }
            // Position 6 gives 6 % 5 = 1, so key 75 applies.
            ac[k] = (char)(ac[k] ^ key);
        }
        return (new String(ac)).intern();
    }
}
