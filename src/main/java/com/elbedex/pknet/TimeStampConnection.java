/*
 * Builds the transport that sends a time-stamp request and turns the reply bytes into a
 * TimeStampResp. getConnection picks HttpTimeStampClient when the address contains any of three
 * table entries, otherwise TimeStampClient. Subclasses implement sendAndReceiveData and can use
 * parseResponse to decode the reply. parseResponse accepts either a full response or a bare token,
 * and reports any failure as a PKNetException with code 1282.
 */
package com.elbedex.pknet;

import iaik.asn1.DerCoder;
import iaik.tsa.asn1.PKIStatus;
import iaik.tsa.asn1.PKIStatusInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.asn1.TimeStampToken;
import iaik.tsa.request.TimeStampClientManager;

abstract class TimeStampConnection
{

    protected TimeStampConnection(String url, String path, String port)
        throws PKNetException
    {
        host = url;
        // The timeout is fixed at 60000 whatever the caller passes.
        timeout = 60000;
        this.path = path;
label0:
        {
            // A null or empty port breaks out of the block and falls back to 80; otherwise "443"
            // is parsed to 443 and the return skips the default. A non-numeric port throws
            // NumberFormatException rather than PKNetException.
            if(port == null || port.length() <= 0)
                break label0;
            this.port = Integer.parseInt(port);
            return;
        }
        this.port = 80;
    }

    public static TimeStampConnection getConnection(String url, String path, String port)
        throws PKNetException
    {
        // The address decides which kind of client is used
        if(url.indexOf(strings[8]) >= 0 || url.indexOf(strings[7]) >= 0 || url.indexOf(strings[6]) >= 0)
            return new HttpTimeStampClient(url, path, port);
        // Any address matching none of the three entries gets the plain TimeStampClient.
        return new TimeStampClient(url, path, port);
    }

    public abstract TimeStampResp sendAndReceiveData(TimeStampClientManager manager, TimeStampReq request, byte requestData[])
        throws PKNetException;

    protected TimeStampResp parseResponse(TimeStampClientManager manager, byte responseData[])
        throws PKNetException
    {
        try
        {
            TimeStampResp response;
            try
            {
                response = manager.decodeTimeStampResp(responseData);
            }
            catch(Exception exception)
            {
                // Not a full response: read the data as a bare time-stamp token
                PKNet.trace((new StringBuilder(String.valueOf(strings[4]))).append(exception.getMessage()).toString());
                PKNet.trace(strings[5]);
                // If the bytes are not a DER token either, this throws into the outer catch below.
                TimeStampToken token = new TimeStampToken(DerCoder.decode(responseData));
                // The bare token is wrapped in a response with status 0 (granted in RFC 3161), so
                // callers always receive a TimeStampResp.
                response = new TimeStampResp(new PKIStatusInfo(new PKIStatus(0)));
                response.setTimeStampToken(token);
                PKNet.trace(strings[3]);
            }
            PKNet.trace(strings[0]);
            return response;
        }
        catch(Exception exception)
        {
            // The same text is traced and then thrown with code 1282. Failures from both the first
            // decode and the fallback land here.
            PKNet.trace((new StringBuilder(String.valueOf(strings[2]))).append(exception.getClass().toString()).append(strings[1]).append(exception.getMessage()).toString());
            throw new PKNetException(1282, (new StringBuilder(String.valueOf(strings[2]))).append(exception.getClass().toString()).append(strings[1]).append(exception.getMessage()).toString());
        }
    }

    /**
     * Holds the url argument exactly as passed, not just a parsed host name.
     */
    protected String host;
    protected int timeout;
    protected String path;
    protected int port;
    private static final String strings[];

    static 
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", ""
        };
        // Each decoded entry keeps its index, so strings[n] corresponds to encoded[n].
        strings = new String[encoded.length];
        for(int n = 0; n < encoded.length; n++)
            strings[n] = decode(encoded[n]);
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 101;
                break;
            case 1:
                key = 28;
                break;
            case 2:
                key = 37;
                break;
            case 3:
                key = 19;
                break;
            default:
                key = 76;
                break;
            }
            // Position 7 gives 7 % 5 = 2, so key 37 applies. Applying the same XOR again restores
            // the input.
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }
}
