/*
 * Sends a time-stamp request to an HTTP service and turns the reply into a TimeStampResp.
 * sendAndReceiveData parses the configured host as a URL and takes the hashed message from the
 * request. It posts that hash with any user name and password from the URL, then checks the
 * reply's content type. It reads the body, Base64-decodes it and hands it to the inherited
 * parseResponse. The message text comes from a table decoded once when the class loads.
 */
package com.elbedex.pknet;

import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.request.TimeStampClientManager;
import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * HTTP transport for TimeStampConnection, where the inherited host value holds the full service
 * URL and is parsed again on every call.
 */
class HttpTimeStampClient extends TimeStampConnection {

    protected HttpTimeStampClient(final String url, final String path, final String port)
    throws PKNetException {
        super(url, path, port);
    }

    /** See TimeStampConnection for description */
    @Override
    public TimeStampResp sendAndReceiveData(TimeStampClientManager manager, TimeStampReq req, byte[] data)
            throws PKNetException {

        // host parsing
        URL u = null;
        try {
            // A host that is not a valid URL fails with code 1282; every later failure uses 1285.
            u = new URL(host);
        } catch (MalformedURLException e) {
            String em = strings[8] + host + strings[12] + e.getMessage();
            PKNet.trace(em);
            throw new PKNetException(1282, em);
        }

        // parse Message Imprint
        req.setNonce(BigInteger.ZERO);
        // Only this digest and the URL's user info go into the request body, so the nonce just set
        // is never written to the server.
        byte[] digest = req.getMessageImprint().getHashedMessage();
		// The digest is rendered with an empty separator and lowercased before it becomes the last
		// body field.
		String hashHex = Util.toString(digest, "").toLowerCase();

        String username = "";
        String password = "";
        String info = u.getUserInfo();
        if(info != null){
            int i = info.indexOf("");
            if(i >= 0){
                username = info.substring(0, i);
                password = info.substring(i + 1);
            }else{
                username = info;
            }
        }

        try {
            // Building the URL from protocol, host, port and file drops the user info, so
            // credentials travel only in the posted body.
            URL u2 = new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile());
            URLConnection uc = u2.openConnection();
            uc.setUseCaches(false);
            uc.setDefaultUseCaches(false);
            // Enabling output lets the body be written, and caching is off so each call reaches
            // the server.
            uc.setDoInput(true);
            uc.setDoOutput(true);

            uc.setRequestProperty(strings[4], strings[7]);

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(uc.getOutputStream()));
            wr.write(strings[1]+username+strings[5]+password+strings[13]+hashHex);
            wr.flush();
            // The writer is closed before the reply is read, so the whole body is sent first.
            wr.close();

            //read the result.

            InputStream in = uc.getInputStream();
            // A reply with no content type makes this throw, and the catch below reports that as
            // 1285.
            String contentType = uc.getContentType().toLowerCase();
            String xr;

            // A reply of this type is read as a server error message, with its lines joined and
            // breaks flattened to spaces, and raised as 1285.
            if (contentType.startsWith(strings[3])) {
                BufferedReader br = new BufferedReader(new InputStreamReader(in));

                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                xr = sb.toString().replace('\r', ' ').replace('\n', ' ');
                String em = strings[6] + xr;
                PKNet.trace(em);
                throw new PKNetException(1285, em);
            }
            // Any reply that is not exactly the expected type, ignoring case, is rejected.
            if (contentType.compareToIgnoreCase(strings[11]) != 0) {
                xr = strings[0]+uc.getContentType() + strings[9];
                PKNet.trace(xr);
                throw new PKNetException(1285,
                        strings[0]+uc.getContentType() + strings[9]);
            }
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            int ch;
            // The body is buffered byte by byte until end of stream before Base64 decoding.
            while ((ch = in.read()) != -1) {
                bs.write(ch);
            }

            return parseResponse(manager, Util.Base64Decode(bs.toByteArray()));

        } catch (Exception e){
        	// Exceptions raised by the checks above pass through unchanged, while any other
        	// failure is wrapped as 1285 with its class and message.
        	if(e instanceof PKNetException) {
        		throw (PKNetException) e;
        	}
        	String em = strings[10] + e.getClass().toString() + strings[2] + e.getMessage();
        	PKNet.trace(em);

            throw new PKNetException(1285, strings[10] + e.getClass().toString() + strings[2] + e.getMessage());
        }
    }

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		// Each table entry is decoded at class load, and callers rely on fixed index positions.
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		strings = decoded;
	}

	/** Reverses the XOR masking applied to the stored strings. */
	private static String decode(String s) {
		char[] ot = s.toCharArray();
		// Each char is XORed with a key that repeats every five positions, and since XOR is its
		// own inverse the same routine also masks; interning shares equal results.
		for (int k = 0; k < ot.length; k++) {
			int key;
			switch (k % 5) {
				case 0: key = 50; break;
				case 1: key = 42; break;
				case 2: key = 84; break;
				case 3: key = 31; break;
				default: key = 87; break;
			}
			ot[k] = (char) (ot[k] ^ key);
		}
		return new String(ot).intern();
	}

	private static final String[] strings;
}
