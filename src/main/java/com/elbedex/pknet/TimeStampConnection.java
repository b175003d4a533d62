package com.elbedex.pknet;

import iaik.asn1.DerCoder;
import iaik.tsa.asn1.PKIStatus;
import iaik.tsa.asn1.PKIStatusInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.asn1.TimeStampToken;
import iaik.tsa.request.TimeStampClientManager;

// Referenced classes of package com.elbedex.pknet:
//            TimeStampClient, HttpTimeStampClient, PKNetException, PKNet

abstract class TimeStampConnection
{

    protected TimeStampConnection(String s, String s1, String s2)
        throws PKNetException
    {
        host = s;
        timeout = 0xea60;
        path = s1;
label0:
        {
            if(s2 == null || s2.length() <= 0)
                break label0;
            port = Integer.parseInt(s2);
            return;
        }
        port = 80;
    }

    public static TimeStampConnection getConnection(String s, String s1, String s2)
        throws PKNetException
    {
        // The address decides which kind of client is used
        if(s.indexOf(strings[8]) >= 0 || s.indexOf(strings[7]) >= 0 || s.indexOf(strings[6]) >= 0)
            return new HttpTimeStampClient(s, s1, s2);
        return new TimeStampClient(s, s1, s2);
    }

    public abstract TimeStampResp sendAndReceiveData(TimeStampClientManager timestampclientmanager, TimeStampReq timestampreq, byte abyte0[])
        throws PKNetException;

    protected TimeStampResp parseResponse(TimeStampClientManager timestampclientmanager, byte abyte0[])
        throws PKNetException
    {
        try
        {
            TimeStampResp timestampresp;
            try
            {
                timestampresp = timestampclientmanager.decodeTimeStampResp(abyte0);
            }
            catch(Exception exception)
            {
                // Not a full response: read the data as a bare time-stamp token
                PKNet.trace((new StringBuilder(String.valueOf(strings[4]))).append(exception.getMessage()).toString());
                PKNet.trace(strings[5]);
                TimeStampToken timestamptoken = new TimeStampToken(DerCoder.decode(abyte0));
                timestampresp = new TimeStampResp(new PKIStatusInfo(new PKIStatus(0)));
                timestampresp.setTimeStampToken(timestamptoken);
                PKNet.trace(strings[3]);
            }
            PKNet.trace(strings[0]);
            return timestampresp;
        }
        catch(Exception exception1)
        {
            PKNet.trace((new StringBuilder(String.valueOf(strings[2]))).append(exception1.getClass().toString()).append(strings[1]).append(exception1.getMessage()).toString());
            throw new PKNetException(1282, (new StringBuilder(String.valueOf(strings[2]))).append(exception1.getClass().toString()).append(strings[1]).append(exception1.getMessage()).toString());
        }
    }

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
            ac[i] = (char)(ac[i] ^ key);
        }
        return (new String(ac)).intern();
    }
}
