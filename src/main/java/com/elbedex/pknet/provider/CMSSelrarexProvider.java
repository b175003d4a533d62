/*
 * Supplies CMS signing, signature verification and key decryption to the IAIK CMS library by
 * overriding IaikProvider hooks. Signing wraps a precomputed hash in a DigestInfo and signs its
 * encoding through SelrarexSignature, and signing from signed attributes hashes them first and
 * then takes the same path. Verification sends algorithms whose implementation name matches table
 * entry 6, or ends with entry 12, through a decrypt-and-compare of DigestInfo structures; other
 * algorithms use a JCA Signature or the superclass. All messages and names come from stringTable,
 * which the static initializer fills when the class loads, before any method runs.
 */
package com.elbedex.pknet.provider;

import com.elbedex.pknet.PKNet;
import com.elbedex.pknet.security.SelrarexSignature;
import com.elbedex.pknet.security.rsa.RSACipher;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.utils.CryptoUtils;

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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides an engine for a Token CMS SignedData Provider.
-----------------------------------------------------------------------------*/
public class CMSSelrarexProvider extends iaik.cms.IaikProvider
{
    @Override
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey signerKey,
                                             byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        PKNet.trace(stringTable[3]);
        // The signature object is built outside the try block, so exceptions from its constructor
        // propagate unwrapped rather than as SignatureException.
        SelrarexSignature signature = new SelrarexSignature(stringTable[6], 1, false);

        PKNet.trace(stringTable[4]);
        try {
            // The encoding of this DigestInfo, which pairs the digest algorithm ID with the hash,
            // is what gets signed, not the raw hash.
            DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);

            PKNet.trace(stringTable[8]);
            // initSign must come before update and sign, or the signature object is not ready to
            // sign.
            signature.initSign(signerKey);
            PKNet.trace(stringTable[5]);
            signature.update(digestInfo.toByteArray());
            PKNet.trace(stringTable[9]);
            byte[] sig = signature.sign();
            PKNet.trace(stringTable[2]);
            PKNet.trace(stringTable[7]);
            return sig;
        } catch (Exception ex) {
            // Every exception inside the try block, including DigestInfo encoding failures,
            // becomes a SignatureException; only its message is kept, not the exception as cause.
            throw new SignatureException(stringTable[1] + ex.getMessage());
        }
    }

    @Override
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                                         PrivateKey signerPrivateKey, byte[] signedAttributes)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        // Hashing here lets both signing entry points share calculateSignatureFromHash.
        byte[] digest = getHash(digestAlgorithm, signedAttributes);
        return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signerPrivateKey, digest);
    }

    @Override
    public boolean verifySignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                                       PublicKey signerPublicKey, byte[] signedAttributes, byte[] signature)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        String implementationName = signatureAlgorithm.getImplementationName();
        // This is the same algorithm test as in verifySignatureFromHash; matching algorithms are
        // hashed here and checked by decrypt-and-compare.
        if (implementationName == stringTable[6] ||
            implementationName.endsWith(stringTable[12]))
        {
          return verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, signerPublicKey,
                                         getHash(digestAlgorithm, signedAttributes), signature);
        }

        Signature sig = getSignature(signatureAlgorithm, Cipher.DECRYPT_MODE, signerPublicKey);

        try {
            // Parameters are optional: a null spec skips setParameter, and each kind of parameter
            // failure is rethrown as NoSuchAlgorithmException with its own table prefix.
            AlgorithmParameterSpec algorithmParameterSpec = getAlgorithmParameterSpec(signatureAlgorithm);
            if (algorithmParameterSpec != null) {
              try {
                sig.setParameter(algorithmParameterSpec);
              } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException(stringTable[15] + ex.toString());
              }
            }
        } catch (InvalidParameterSpecException ex) {
            throw new NoSuchAlgorithmException(stringTable[14] + ex.toString());
        }

        // The Signature hashes the attributes itself, so the raw attribute bytes are passed, not a
        // digest.
        sig.update(signedAttributes);

        return sig.verify(signature);
    }

    @Override
    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
                                           PublicKey signerPublicKey, byte[] calculatedMessageDigest, byte[] signature)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        String implementationName = signatureAlgorithm.getImplementationName();
        // This is the inverse of the test in verifySignatureFromSignedAttributes, so algorithms
        // that don't match get the inherited verification.
        if (implementationName != stringTable[6] && !implementationName.endsWith(stringTable[12])) {
            return super.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, signerPublicKey,
                                                 calculatedMessageDigest, signature);
        }

        byte[] decryptedSignature = null;
        try {
          // Decrypting with the signer's public key yields the signed DigestInfo encoding; any
          // failure, such as a wrong key, becomes a SignatureException.
          Cipher cipher = getCipher(stringTable[11], Cipher.DECRYPT_MODE, signerPublicKey, (AlgorithmParameters) null);
          decryptedSignature = cipher.doFinal(signature);
        } catch (Exception ex) {
          throw new SignatureException(stringTable[10] + ex.toString());
        }

        DigestInfo recoveredDigestInfo = null;
        // This changes the caller's AlgorithmID object and asks that absent parameters not be
        // encoded as NULL when the local DigestInfo is encoded.
        if (digestAlgorithm.getParameter() == null)
          digestAlgorithm.encodeAbsentParametersAsNull(false);
        DigestInfo digestInfo = new DigestInfo(digestAlgorithm, calculatedMessageDigest);
        try {
          // A decrypted block that does not parse as a DigestInfo fails verification with an
          // exception rather than returning false.
          recoveredDigestInfo = new DigestInfo(decryptedSignature);
        } catch (CodingException ex1) {
          throw new SignatureException(stringTable[13]);
        }

        // The checks run from strictest to loosest: exact bytes first, then the re-encoded parsed
        // structure, then the digest value alone.
        boolean result = CryptoUtils.equalsBlock(digestInfo.toByteArray(), decryptedSignature);
        if (result) return true; // encoded DigestInfo matches exactly

        result = CryptoUtils.equalsBlock(digestInfo.toByteArray(), recoveredDigestInfo.toByteArray());
        // This returns true if the re-encodings match, and false if the algorithm IDs are unequal;
        // only equal IDs with differing encodings reach the digest-only check.
        if (result || digestInfo.getDigestAlgorithm().equals(recoveredDigestInfo.getDigestAlgorithm()) == false) return result;

        // OK, digest Algorithm IDs match, now compare only digest value
        result = CryptoUtils.equalsBlock(digestInfo.getDigest(), recoveredDigestInfo.getDigest());
        return result;
    }

    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey key)
        throws BadPaddingException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException
    {
        // The single-key-type form is used with table entry 16 as the default key type.
        return decryptKey(encryptedKey, keyEncryptionAlgorithm, key, stringTable[16]);
    }

    /**
     * Decrypts a symmetric key with RSA and returns it as a SecretKey
     * of the given key type.
     */
    @Override
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID keyEncryptionAlgorithm, PrivateKey key,
                                                    String keyType) throws BadPaddingException, NoSuchPaddingException, InvalidKeyException,
                                                    NoSuchAlgorithmException
    {
        RSACipher cipher = new RSACipher();
        // IllegalBlockSizeException from decryption is turned into InvalidKeyException, while
        // BadPaddingException propagates as declared.
        cipher.init(Cipher.DECRYPT_MODE, key, null);
        byte[] keyBytes = null;
        try {
            keyBytes = cipher.doFinal(encryptedKey, 0, encryptedKey.length);
        }
        catch (IllegalBlockSizeException ex)
        {
          throw new InvalidKeyException(stringTable[0] + ex.getMessage());
        }

        // The decrypted bytes are wrapped under keyType as they are, with no check of their length
        // against the key type.
        return new SecretKeySpec(keyBytes, keyType);
    }

    /**
     * This field holds the 17 messages and names the methods use by index, filled once by the
     * static initializer.
     */
    private static final String[] stringTable;
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] out = new String[17];
        // Each entry is decoded character by character.
        for (int state = 0; state < out.length; state++)
        {
            char[] str = encoded[state].toCharArray();
            for (int idx = 0; idx < str.length; idx++)
            {
                int xorLiteral;
                // The XOR value is picked by idx % 5, so the key repeats every five characters;
                // for example, index 7 gives 7 % 5 = 2 and uses 122.
                switch (idx % 5)
                {
                case 0:
                    xorLiteral = 73;
                    break;
                case 1:
                    xorLiteral = 122;
                    break;
                case 2:
                    xorLiteral = 122;
                    break;
                case 3:
                    xorLiteral = 62;
                    break;
                default:
                    xorLiteral = 101;
                    break;
                }
                str[idx] = (char) (str[idx] ^ xorLiteral);
            } // for(idx
            // Interning makes each entry the same instance as any other interned string of equal
            // content, which matters for the == tests in both verify methods.
            out[state] = new String(str).intern();
        } // for(state
        // The table is published only after all 17 entries are decoded.
        stringTable = out;
    }
}
