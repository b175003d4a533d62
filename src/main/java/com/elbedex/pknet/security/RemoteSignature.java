/*
 * Sends one form POST for each signature and reads the answer synchronously. Status 400 or above
 * turns the error body into a SignatureException. Any other failure is traced and rethrown as a
 * SignatureException.
 */
package com.elbedex.pknet.security;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.SecurePIN;
import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

/**
 * Signs a DigestInfo with a key of the remote signing service: a form POST to the key's service
 * URL with the session, the signer and its PIN protected under the session key; the answer is the
 * Base64 signature value.
 */
public class RemoteSignature {

    /**
     * A null value is sent as an empty field rather than the text "null"; every value is
     * URL-encoded in UTF-8.
     */
    private static String field(String name, String value) {
        return name + "=" + URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    public static byte[] remoteSign(RemoteRSAPrivKey key, String algorithmName, byte[] digestInfo) throws SignatureException {
        if (key == null)
            throw new SignatureException("No remote key");
        try {
            // A signer PIN set on the key takes precedence over the PIN given at login.
            String pin = key.getSignerPIN() != null ? key.getSignerPIN() : key.getPIN();
            String body = String.join("&",
                    field("session", key.getSessionToken()),
                    field("sessionKey", SecurePIN.getSessionKey(key.getSessionKey())),
                    field("user", key.getUserName()),
                    field("signer", key.getSignerName()),
                    field("pin", SecurePIN.getSecurePIN(key.getSessionKey(), pin, null)),
                    field("algorithm", algorithmName),
                    field("data", new String(Util.Base64Encode(digestInfo), StandardCharsets.US_ASCII)));
            // Each call opens a new connection to the service URL stored in the key.
            HttpURLConnection connection = (HttpURLConnection) new URL(key.getPkBoxURL()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status sends the request. Below 400 the body comes from the input
            // stream, otherwise from the error stream, which can be null, hence the check below.
            int status = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null)
                    in.transferTo(answer);
            }
            if (status >= 400)
                throw new SignatureException("Remote signature refused (HTTP " + status + "): " + answer.toString(StandardCharsets.UTF_8));
            // The response body is the Base64 signature value, and it is returned decoded.
            return Util.Base64Decode(answer.toByteArray());
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            PKNet.errorTrace("Remote signature error", e);
            throw new SignatureException("Remote signature error: " + e.getMessage());
        }
    }
}
