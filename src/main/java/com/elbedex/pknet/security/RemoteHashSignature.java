/*
 * Implements a Java signing engine that hashes data locally and hands only the finished hash to a
 * remote signer. Bytes passed to update go into a MessageDigest chosen from the digest algorithm
 * ID given to the constructor. At sign time the hash is wrapped in a DigestInfo encoding and sent
 * to RemoteSignature.remoteSign with the stored RemoteRSAPrivKey and algorithm name. initSign must
 * come first, since it resets the digest and stores the key. Verification and parameter calls
 * always throw, and subclasses supply the names and digest ID.
 */
package com.elbedex.pknet.security;

import com.elbedex.pknet.security.rsa.RemoteRSAPrivKey;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import unnamed.CreateKeyStore;

public abstract class RemoteHashSignature extends Signature {
    /**
     * Null when the digest algorithm could not be found; update and sign then throw
     * SignatureException while branchFlag is zero.
     */
    protected MessageDigest digest;
    /**
     * Set only by engineInitSign and read by both sign methods.
     */
    protected RemoteRSAPrivKey privKey;
    protected String algorithmName;
    protected AlgorithmID digestAlgorithmId;

    /**
     * Exception messages, picked by index, filled once when the class loads.
     */
    static private final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Decodes a message string by XOR-ing each char with a repeating five-value sequence.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ keyValue(index));
        }
        return new String(chars).intern();
    }

    /**
     * Gives the value decode XORs at each position, repeating every five characters, so index 5
     * gets the same value as index 0.
     */
    private static int keyValue(int index) {
        switch (index % 5) {
            case 0:
                return 114;
            case 1:
                return 48;
            case 2:
                return 47;
            case 3:
                return 48;
            default:
                return 112;
        }
    }

    /**
     * A failed digest lookup is kept as null rather than thrown, so construction succeeds and the
     * error appears later, at update or sign.
     */
    public RemoteHashSignature(String name, String algorithmName, AlgorithmID digestAlgoId) {
        super(name);
        try {
            this.digest = MessageDigest.getInstance(digestAlgoId.getName());
        } catch (NoSuchAlgorithmException e) {
            this.digest = null;
        }
        this.algorithmName = algorithmName;
        this.digestAlgorithmId = digestAlgoId;
    }

    @Override
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException(strings[4]);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        try {
            this.state = SIGN;
            this.resetDigest();
            if (CreateKeyStore.branchFlag == 0 && privateKey instanceof RemoteRSAPrivKey) {
                this.privKey = (RemoteRSAPrivKey)privateKey;
                return;
            }
            if (privateKey == null) {
                throw new InvalidKeyException(strings[8]);
            }
        } catch (InvalidKeyException invalidKeyException) {
            throw invalidKeyException;
        }
        // Reached for a non-null key that was not accepted above; the message names that key's
        // class.
        throw new InvalidKeyException(strings[7] + privateKey.getClass().getName() + "");
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException {
        this.engineInitSign(privateKey);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Verification is not supported, so this engine can only sign.
        throw new InvalidKeyException(strings[1]);
    }

    @Override
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException(strings[6]);
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            if (this.digest != null) {
                // DigestInfo pairs the algorithm ID with the hash in ASN.1, the form a PKCS#1 v1.5
                // signature covers; the remote signer receives only these bytes.
                byte[] digestInfo = new DigestInfo(this.digestAlgorithmId, this.digest.digest()).toByteArray();
                return RemoteSignature.remoteSign(this.privKey, this.algorithmName, digestInfo);
            }
            throw new SignatureException(strings[3] + this.digestAlgorithmId.getName() + strings[2]);
        } catch (SignatureException signatureException) {
            throw signatureException;
        }
    }

    @Override
    protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
        try {
            if (this.digest != null) {
                byte[] digestInfo = new DigestInfo(this.digestAlgorithmId, this.digest.digest()).toByteArray();
                byte[] signature = RemoteSignature.remoteSign(this.privKey, this.algorithmName, digestInfo);
                if (CreateKeyStore.branchFlag != 0) {
                    return signature.length;
                }
                if (signature.length > len) {
                    throw new SignatureException(strings[5]);
                }
                System.arraycopy(signature, 0, outbuf, offset, signature.length);
                return signature.length;
            }
            throw new SignatureException(strings[3] + this.digestAlgorithmId.getName() + strings[2]);
        } catch (SignatureException signatureException) {
            throw signatureException;
        }
    }

    @Override
    protected void engineUpdate(byte input) throws SignatureException {
        MessageDigest messageDigest;
        try {
            if (this.digest != null || CreateKeyStore.branchFlag != 0) {
                messageDigest = this.digest;
            } else {
                throw new SignatureException(strings[3] + this.digestAlgorithmId.getName() + strings[2]);
            }
        } catch (SignatureException signatureException) {
            throw signatureException;
        }
        messageDigest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
        MessageDigest messageDigest;
        try {
            if (this.digest != null || CreateKeyStore.branchFlag != 0) {
                messageDigest = this.digest;
            } else {
                throw new SignatureException(strings[3] + this.digestAlgorithmId.getName() + strings[2]);
            }
        } catch (SignatureException signatureException) {
            throw signatureException;
        }
        messageDigest.update(input, offset, len);
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        throw new SignatureException(strings[1]);
    }

    /**
     * Called from engineInitSign, so every new signing run starts from an empty hash.
     */
    protected void resetDigest() {
        try {
            if (this.digest != null || CreateKeyStore.branchFlag != 0) {
                this.digest.reset();
            }
        } catch (InvalidParameterException invalidParameterException) {
            throw invalidParameterException;
        }
    }

}
