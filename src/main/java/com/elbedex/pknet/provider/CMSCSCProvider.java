/*
 * Performs CMS signing, signature verification and key unwrapping, sending private-key operations
 * to a remote CSC service. Signing hashes the signed attributes if needed, wraps the hash in a
 * DigestInfo and passes its encoding to a CSCSignature. Verification uses a raw public-key
 * decryption with a DigestInfo comparison for some algorithm names, and a standard JCA Signature
 * for all others. Key decryption first authorizes the credential with PIN and OTP, then asks the
 * service to decipher the key and turns the Base64 reply into a SecretKeySpec. All three paths
 * read the static CreateKeyStore.controlFlag, which widens or bypasses the name and key-type
 * checks.
 */
package com.elbedex.pknet.provider;

import com.elbedex.CSCClient;
import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.security.CSCSignature;
import com.elbedex.pknet.security.rsa.CSCRSAPrivKey;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.utils.Base64Exception;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import unnamed.CreateKeyStore;

public class CMSCSCProvider extends IaikProvider {

    /**
     * Holds 33 decoded, interned entries, looked up by fixed index, that serve as trace text,
     * exception messages, algorithm names, JSON field names and regex patterns.
     */
    private static final String[] STRINGS;

    static {
        // every entry is stored masked by XOR with a repeating five-value key
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        // The size matches the 33 encoded entries; a longer encoded table would overflow this
        // array, and a shorter one would leave null entries.
        String[] strings = new String[33];
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            int i = 0;
            while (i < charArray.length) {
                int mask;
                // The mask depends only on the position within the string, so the key repeats
                // every five characters; for example, index 7 gives 7 % 5 = 2 and uses 69.
                switch (i % 5) {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 57;
                        break;
                    case 2:
                        mask = 69;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    default:
                        mask = 124;
                        break;
                }
                // XOR undoes itself, so applying the same mask at the same position recovers the
                // stored character.
                charArray[i] = (char) (charArray[i] ^ mask);
                i++;
            }
            strings[n] = new String(charArray).intern();
        }
        STRINGS = strings;
    }

	/**
	 * The DigestInfo is built from the caller's hash and hash algorithm, while the signer's
	 * algorithm name is fixed by STRINGS[11] rather than taken from signatureAlgorithmID.
	 */
	@Override
	public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithmID, AlgorithmID hashAlgorithmID, PrivateKey privateKey, byte[] hashValue) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] signature = null;
        PKNet.trace(STRINGS[25]);
        final CSCSignature cscSignature = new CSCSignature(STRINGS[11]);
        PKNet.trace(STRINGS[26]);
        try {
            final DigestInfo digestInfo = new DigestInfo(hashAlgorithmID, hashValue);
            PKNet.trace(STRINGS[27]);
            // initSign must come before update, and update before sign, following the
            // java.security.Signature call order.
            cscSignature.initSign(privateKey);
            PKNet.trace(STRINGS[28]);
            cscSignature.update(digestInfo.toByteArray());
            PKNet.trace(STRINGS[31]);
            signature = cscSignature.sign();
            PKNet.trace(STRINGS[30]);
            PKNet.trace(STRINGS[24]);
        } catch (Exception e) {
            throw new SignatureException(STRINGS[29] + e.getMessage());
        }
        return signature;
    }

	@Override
	public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithmID, AlgorithmID hashAlgorithmID, PrivateKey privateKey, byte[] signedAttributes) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Hashes the signed attributes locally with getHash, so only the DigestInfo of that hash
        // reaches the remote signer.
        return this.calculateSignatureFromHash(signatureAlgorithmID, hashAlgorithmID, privateKey, this.getHash(hashAlgorithmID, signedAttributes));
    }

	@Override
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey privateKey) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException {
        // Delegates to the four-argument overload, with STRINGS[32] as the algorithm name of the
        // returned key.
        return this.decryptKey(encryptedKey, keyEncryptionAlgorithm, privateKey, STRINGS[32]);
    }

	@Override
	public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithmID, AlgorithmID hashAlgorithmID, PublicKey publicKey, byte[] content, byte[] signature) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        final boolean controlFlag = CreateKeyStore.controlFlag;
        final String imple = signatureAlgorithmID.getImplementationName();
        // When the flag is set, or the implementation name equals STRINGS[11] or ends with
        // STRINGS[17], the content is hashed here and checked through the raw decryption path.
        if (controlFlag || (imple != null && (STRINGS[11].equals(imple) || imple.endsWith(STRINGS[17])))) {
            return this.verifySignatureFromHash(signatureAlgorithmID, hashAlgorithmID, publicKey, this.getHash(hashAlgorithmID, content), signature);
        } else {
            final Signature verify = this.getSignature(signatureAlgorithmID, Cipher.DECRYPT_MODE, publicKey);
            try {
                // A null spec means the algorithm needs no parameters; parameter errors are
                // reported as NoSuchAlgorithmException.
                final AlgorithmParameterSpec ps = this.getAlgorithmParameterSpec(signatureAlgorithmID);
                if (ps != null) {
                    try {
                        verify.setParameter(ps);
                    } catch (InvalidAlgorithmParameterException e) {
                        throw new NoSuchAlgorithmException(STRINGS[23] + e.toString());
                    }
                }
            } catch (InvalidParameterSpecException e) {
                throw new NoSuchAlgorithmException(STRINGS[22] + e.toString());
            }
            // The full content is passed, not its hash, because the Signature object hashes it
            // itself.
            verify.update(content);
            return verify.verify(signature);
        }
    }

	@Override
	public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithmID, AlgorithmID hashAlgorithmID, PublicKey publicKey, byte[] hashValue, byte[] signature) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        final boolean controlFlag = CreateKeyStore.controlFlag;
        final String imple = signatureAlgorithmID.getImplementationName();
        // Without the flag, any name that is neither STRINGS[11] nor ends with STRINGS[17] is
        // rejected before any decryption.
        if (!controlFlag && (imple == null || !(STRINGS[11].equals(imple) || imple.endsWith(STRINGS[17])))) {
            throw new NoSuchAlgorithmException(STRINGS[6] + signatureAlgorithmID.getAlgorithm().getName() + STRINGS[19]);
        }
        byte[] encDigestInfo = null;
        try {
            // Decrypting the signature with the public key yields the encoded DigestInfo that the
            // signer produced.
            encDigestInfo = this.getCipher(STRINGS[21], Cipher.DECRYPT_MODE, publicKey, (AlgorithmParameters) null).doFinal(signature);
        } catch (Exception e) {
            throw new SignatureException(STRINGS[20] + e.toString());
        }
        // Clearing this option makes the re-encoded hash AlgorithmID omit a NULL parameter; with
        // the flag set, it applies even when parameters are present.
        if (controlFlag || hashAlgorithmID.getParameter() == null) {
            hashAlgorithmID.encodeAbsentParametersAsNull(false);
        }
        final DigestInfo di = new DigestInfo(hashAlgorithmID, hashValue);
        DigestInfo decoded = null;
        try {
            // The decrypted block is parsed before any comparison, so an unparsable block fails
            // with SignatureException even when the flag is set.
            decoded = new DigestInfo(encDigestInfo);
        } catch (CodingException e) {
            throw new SignatureException(STRINGS[18]);
        }
        // Exact byte equality of the two encodings is tried first; with the flag set, this result
        // is final.
        boolean result = CryptoUtils.equalsBlock(di.toByteArray(), encDigestInfo);
        if (result || controlFlag) {
            return result;
        }
        // the decrypted block may differ only in how the digest algorithm is encoded
        if (CryptoUtils.equalsBlock(di.toByteArray(), decoded.toByteArray())) {
            return true;
        }
        // As a last resort, a matching digest algorithm plus identical digest bytes is enough to
        // accept the signature.
        if (!di.getDigestAlgorithm().equals(decoded.getDigestAlgorithm())) {
            return false;
        }
        return CryptoUtils.equalsBlock(di.getDigest(), decoded.getDigest());
    }

	@Override
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey privateKey, String keyAlgorithm) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException {
        final boolean controlFlag = CreateKeyStore.controlFlag;
        // Keys other than CSCRSAPrivKey, and every key when the flag is set, skip this branch and
        // reach the InvalidKeyException at the end.
        if (!controlFlag && privateKey instanceof CSCRSAPrivKey) {
            SecretKey result = null;
            if (keyEncryptionAlgorithm == null) {
                PKNet.errorTrace(STRINGS[8]);
                throw new NoSuchAlgorithmException(STRINGS[1]);
            }
            final String imple = keyEncryptionAlgorithm.getImplementationName();
            // Only implementation names equal to STRINGS[11] or STRINGS[9] are sent to the remote
            // decipher.
            if (imple != null && (STRINGS[11].equals(imple) || STRINGS[9].equals(imple))) {
                final CSCRSAPrivKey cscKey = (CSCRSAPrivKey) privateKey;
                // Auth type 0 needs no secrets, 1 needs a non-blank PIN, and 2 or more needs both
                // a PIN and an OTP.
                if (cscKey.getPolicyAuthType() > 0) {
                    if (cscKey.getPIN() == null || "".equals(cscKey.getPIN().trim())) {
                        PKNet.errorTrace(STRINGS[3]);
                        throw new InvalidKeyException(STRINGS[3]);
                    }
                    if (cscKey.getPolicyAuthType() > 1) {
                        if (cscKey.getOTP() == null || "".equals(cscKey.getOTP().trim())) {
                            PKNet.errorTrace(STRINGS[15]);
                            throw new InvalidKeyException(STRINGS[15]);
                        }
                    }
                }
                String decipheredKey = null;
                JSONObject response = null;
                try {
                    // The credential is authorized first, and the STRINGS[7] field of the reply is
                    // then passed to the decipher call.
                    response = cscKey.getCSCClient().credentialsAuthorize(cscKey.getBearer(),
                            cscKey.getCredentialID(), 1, null, cscKey.getPIN(), cscKey.getOTP(), null, cscKey.getCustomerInfo());
                    if (response == null || CSCClient.isErrorResponse(response) || response.get(STRINGS[7]) == null) {
                        PKNet.errorTrace(STRINGS[12] + response);
                        throw new InvalidKeyException(STRINGS[2]);
                    }
                    response = cscKey.getCSCClient().signaturesDecipher(cscKey.getBearer(),
                            cscKey.getCredentialID(),
                            (String) response.get(STRINGS[7]),
                            new String[]{new String(Util.Base64Encode(encryptedKey)).replaceAll(STRINGS[4], "")},
                            keyEncryptionAlgorithm.getAlgorithm().getID(),
                            cscKey.getCustomerInfo());
                    if (response == null || CSCClient.isErrorResponse(response) || response.get(STRINGS[5]) == null) {
                        PKNet.errorTrace(STRINGS[10] + response);
                        throw new InvalidKeyException(STRINGS[2]);
                    }
                    // Only the first element of the STRINGS[5] array is used, and STRINGS[13]
                    // regex matches are stripped before decoding; a wrong type here throws inside
                    // the try.
                    decipheredKey = ((String) ((JSONArray) response.get(STRINGS[5])).get(0)).replaceAll(STRINGS[13], "");
                } catch (Exception e) {
                    throw new InvalidKeyException(STRINGS[2], e);
                }
                try {
                    // The decoded bytes become the key material unchanged, and keyAlgorithm only
                    // labels the key.
                    result = new SecretKeySpec(Util.Base64Decode(decipheredKey.getBytes()), keyAlgorithm);
                } catch (Base64Exception e) {
                    PKNet.errorTrace(STRINGS[0], e);
                    throw new InvalidKeyException(STRINGS[2], e);
                }
                return result;
            } else {
                PKNet.errorTrace(STRINGS[6] + keyEncryptionAlgorithm.getAlgorithm().getName() + STRINGS[14]);
                throw new NoSuchAlgorithmException(STRINGS[6] + keyEncryptionAlgorithm.getAlgorithm().getName() + STRINGS[14]);
            }
        }
        // The error is traced only when the flag is clear, but the same exception is thrown in
        // both cases.
        if (!controlFlag) {
            PKNet.errorTrace(STRINGS[16]);
        }
        throw new InvalidKeyException(STRINGS[16]);
    }
}
