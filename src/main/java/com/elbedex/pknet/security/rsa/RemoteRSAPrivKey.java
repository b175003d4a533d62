/*
 * Holds what RemoteSignature needs for one signature request: the service URL, session token,
 * user, signer, PINs and session key. Every field except signerPIN is final. signerPIN can be set
 * after creation and then takes precedence over the login PIN. The modulus is read from the
 * certificate, the private exponent is unavailable, and no encoded form exists.
 */
package com.elbedex.pknet.security.rsa;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

/**
 * An RSA private key held by a remote signing service: the service URL, the session that
 * reaches it, the signer and the PINs and policy that authorize its use.
 */
public class RemoteRSAPrivKey implements RSAPrivateKey {
    private static final long serialVersionUID = 1L;

    private final String serviceURL;
    private final String sessionToken;
    private final String userName;
    private final String pin;
    private final String signerName;
    private final X509Certificate certificate;
    private final int authType;
    private final int authCond;
    private final SecretKey sessionKey;
    private final String rawSessionKey;
    /**
     * Stays null until setSignerPIN is called, in which case RemoteSignature falls back to the
     * login PIN.
     */
    private String signerPIN;

    public RemoteRSAPrivKey(String serviceURL, String sessionToken, String userName, String pin, String signerName,
                            X509Certificate certificate, int lifeTime, int authType, int authCond,
                            SecretKey sessionKey, String rawSessionKey) {
        this.serviceURL = serviceURL;
        this.sessionToken = sessionToken;
        this.userName = userName;
        this.pin = pin;
        this.signerName = signerName;
        this.certificate = certificate;
        this.authType = authType;
        this.authCond = authCond;
        this.sessionKey = sessionKey;
        this.rawSessionKey = rawSessionKey;
    }

    /**
     * Returns the service URL given to the constructor; RemoteSignature posts its request to this
     * address.
     */
    public String getPkBoxURL() {
        return serviceURL;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getPIN() {
        return pin;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getSignerPIN() {
        return signerPIN;
    }

    public void setSignerPIN(String signerPIN) {
        this.signerPIN = signerPIN;
    }

    /** Credential.noPolicy, pinPolicy or otpPolicy. */
    public int getPolicyAuthType() {
        return authType;
    }

    public int getPolicyAuthCond() {
        return authCond;
    }

    /**
     * RemoteSignature passes this key to SecurePIN, both for the session key field and for the
     * protected PIN.
     */
    public SecretKey getSessionKey() {
        return sessionKey;
    }

    public BigInteger getModulus() {
        // The certificate's public key is cast to RSAPublicKey, so a certificate with a non-RSA
        // key throws ClassCastException here.
        return ((RSAPublicKey) certificate.getPublicKey()).getModulus();
    }

    /** The exponent never leaves the service. */
    public BigInteger getPrivateExponent() {
        throw new UnsupportedOperationException("The private exponent of a remote key is not available");
    }

    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Both format and encoding are null, so this key has no encoded form.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
